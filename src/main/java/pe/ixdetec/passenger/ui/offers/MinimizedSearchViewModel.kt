/*
 * Tracks one ride request by id: a polling loop refetches it into a read-only state flow, and init
 * also subscribes to that request's private realtime channel.
 */
package pe.ixdetec.passenger.ui.offers

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.passenger.AppContainer

/**
 * ViewModel de la búsqueda minimizada: refresca la solicitud periódicamente y
 * escucha su canal en tiempo real.
 */
class MinimizedSearchViewModel(
    private val c: AppContainer,
    private val requestId: Long,
) : PollingViewModel() {

    /**
     * Stays null until the first successful fetch; failures are ignored, so the last fetched
     * request remains.
     */
    private val _request = MutableStateFlow<RideRequestDto?>(null)
    val request: StateFlow<RideRequestDto?> = _request

    init {
        startPolling {
            apiCall { c.api.rideRequest(requestId) }.onSuccess { r -> _request.value = r }
        }
        // tiempo real: canal privado de esta solicitud.
        listen(c.realtime, "private-ride-request.$requestId")
    }
}
