/*
 * Exposes the view model's reference handler as a String callback that forwards text unchanged.
 */
package pe.ixdetec.passenger.ui.intercity

class OnReferenceAction(private val viewModel: IntercityViewModel) : (String) -> Unit {
    override fun invoke(reference: String) {
        viewModel.onReference(reference)
    }
}
