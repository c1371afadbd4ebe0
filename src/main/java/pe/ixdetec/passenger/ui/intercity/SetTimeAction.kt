/*
 * Wraps the view model's time setter as a function value that forwards each time unchanged.
 */
package pe.ixdetec.passenger.ui.intercity

import java.time.LocalTime

class SetTimeAction(private val viewModel: IntercityViewModel) : (LocalTime) -> Unit {
    override fun invoke(time: LocalTime) {
        viewModel.setTime(time)
    }
}
