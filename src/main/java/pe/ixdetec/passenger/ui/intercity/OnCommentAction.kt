/*
 * Forwards comment text unchanged to the view model through a String callback.
 */
package pe.ixdetec.passenger.ui.intercity

class OnCommentAction(private val viewModel: IntercityViewModel) : (String) -> Unit {
    override fun invoke(comment: String) {
        viewModel.onComment(comment)
    }
}
