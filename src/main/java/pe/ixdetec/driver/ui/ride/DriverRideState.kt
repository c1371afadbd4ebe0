package pe.ixdetec.driver.ui.ride

import pe.ixdetec.core.data.model.CancellationReason
import pe.ixdetec.core.data.model.RideDto

/** Estado del viaje activo del conductor. */
data class DriverRideState(
    val ride: RideDto? = null,
    val reasons: List<CancellationReason> = emptyList(),
    val acting: Boolean = false,
    val paymentConfirmed: Boolean = false,
    val rated: Boolean = false,
    val stars: Int = 0,
    val error: String? = null,
)
