/*
 * Forwards price text unchanged to the view model through a String callback.
 */
package pe.ixdetec.passenger.ui.intercity

class OnPriceAction(private val viewModel: IntercityViewModel) : (String) -> Unit {
    override fun invoke(price: String) {
        viewModel.onPrice(price)
    }
}
