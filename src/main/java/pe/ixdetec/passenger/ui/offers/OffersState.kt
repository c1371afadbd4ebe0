package pe.ixdetec.passenger.ui.offers

import pe.ixdetec.core.data.model.RideRequestDto

/**
 * Estado de la búsqueda/ofertas.
 */
data class OffersState(
    val request: RideRequestDto? = null,
    val acceptingOfferId: Long? = null,
    val busy: Boolean = false,
    val error: String? = null,
    val rideId: Long? = null,
    val closed: String? = null,
)
