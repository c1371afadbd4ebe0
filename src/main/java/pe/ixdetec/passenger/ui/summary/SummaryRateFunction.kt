/*
 * Wraps SummaryViewModel.rate as a no-argument () -> Unit callback.
 */
package pe.ixdetec.passenger.ui.summary

internal class SummaryRateFunction(private val receiver: SummaryViewModel) :
    () -> Unit {
    override fun invoke() = receiver.rate()
}
