/*
 * Turns the view model's submit into a no-argument function value that callers can invoke.
 */
package pe.ixdetec.passenger.ui.intercity

class SubmitAction(private val viewModel: IntercityViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.submit()
    }
}
