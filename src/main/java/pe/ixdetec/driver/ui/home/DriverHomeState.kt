/*
 * Read-only state for the driver home screen; each getter recomputes its value from profile and
 * requests on every read.
 */
package pe.ixdetec.driver.ui.home

import pe.ixdetec.core.data.model.DriverProfileDto
import pe.ixdetec.core.data.model.RideRequestDto

data class DriverHomeState(
    val profile: DriverProfileDto? = null,
    val requests: List<RideRequestDto> = emptyList(),
    val dismissed: Set<Long> = emptySet(),
    val togglingOnline: Boolean = false,
    val busyRequestId: Long? = null,
    val activeRideId: Long? = null,
    val activeRideWon: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    val leaving: Boolean = false,
    val waitingGps: Boolean = false
) {
    val isOnline: Boolean get() = profile?.isOnline == true
    /**
     * A null profile counts as able to work; only an explicit false turns this off.
     */
    val canWork: Boolean get() = profile?.canWork != false
    /**
     * Requests with ids 1, 2, 3 and dismissed {2} yield requests 1 and 3.
     */
    val visibleRequests: List<RideRequestDto> get() = requests.filterNot { it.id in dismissed }
}
