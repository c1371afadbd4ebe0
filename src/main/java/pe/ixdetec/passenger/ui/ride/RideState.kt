package pe.ixdetec.passenger.ui.ride

import pe.ixdetec.core.data.model.CancellationReason
import pe.ixdetec.core.data.model.RideDto

/** Estado del pasaje durante el viaje. */
data class RideState(
    val ride: RideDto? = null,
    val reasons: List<CancellationReason> = emptyList(),
    val cancelling: Boolean = false,
    val error: String? = null,
    /** Último status observado. */
    val lastStatus: String? = null,
)
