/*
 * Wraps SummaryViewModel.onComment as a (String) -> Unit callback, passing each string straight
 * through.
 */
package pe.ixdetec.passenger.ui.summary

internal class SummaryCommentFunction(private val receiver: SummaryViewModel) :
    (String) -> Unit {
    override fun invoke(p1: String) = receiver.onComment(p1)
}
