/*
 * Holds the loaded reservations or an error message; both are null before loading.
 */
package pe.ixdetec.passenger.ui.intercity

import pe.ixdetec.core.data.model.Reservations

data class ReservationsState(
    val data: Reservations? = null,
    val error: String? = null,
)
