/*
 * Wraps the view model's date setter as a function value that forwards each date unchanged.
 */
package pe.ixdetec.passenger.ui.intercity

import java.time.LocalDate

class SetDateAction(private val viewModel: IntercityViewModel) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        viewModel.setDate(date)
    }
}
