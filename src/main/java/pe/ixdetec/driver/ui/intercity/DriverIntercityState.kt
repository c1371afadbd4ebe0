/*
 * State for the driver intercity screen; a null available is kept apart from an empty list, while
 * reservations defaults to empty.
 */
package pe.ixdetec.driver.ui.intercity

import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.data.model.RideRequestDto

data class DriverIntercityState(
    val available: List<RideRequestDto>? = null,
    val reservations: List<RideDto> = emptyList(),
    val busyRequestId: Long? = null,
    val error: String? = null,
    val info: String? = null
)
