/*
 * Keeps the passenger's intercity reservation list in a state flow, refreshed by a polling loop
 * started at construction.
 */
package pe.ixdetec.passenger.ui.intercity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.passenger.AppContainer

/**
 * Reservas intercity del pasajero. Se refresca sola.
 */
class ReservationsViewModel(private val c: AppContainer) : PollingViewModel() {

    val state = MutableStateFlow(ReservationsState())

    init {
        // Polls with a 15_000 interval; a failure keeps the last list and sets only the error,
        // which the next success clears.
        startPolling(15_000) {
            apiCall { c.api.myReservations() }
                .onSuccess { list -> state.update { s -> s.copy(data = list, error = null) } }
                .onFailure { e -> state.update { s -> s.copy(error = e.message) } }
        }
    }
}
