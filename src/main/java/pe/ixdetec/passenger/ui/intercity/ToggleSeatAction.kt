/*
 * Forwards a seat string to the view model's toggle through a function value.
 */
package pe.ixdetec.passenger.ui.intercity

class ToggleSeatAction(private val viewModel: IntercityViewModel) : (String) -> Unit {
    override fun invoke(seat: String) {
        viewModel.toggleSeat(seat)
    }
}
