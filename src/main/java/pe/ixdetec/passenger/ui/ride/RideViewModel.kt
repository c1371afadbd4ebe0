/*
 * Holds one RideState flow for a single ride. Polling runs refresh, which reloads the ride and
 * stops polling once the ride is no longer active. The ride's private realtime channel is handed
 * to listen. Cancellation reasons are fetched once. cancel posts a cancellation and stores the
 * ride the server returns. Every write uses update, so coroutines that finish in any order only
 * replace their own fields.
 */
package pe.ixdetec.passenger.ui.ride

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.CancelRideBody
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.passenger.AppContainer

/**
 * Mientras el viaje está activo: poll de estado + canal privado del viaje.
 * Cuando el viaje deja de estar activo, el poll se detiene.
 */
class RideViewModel(private val c: AppContainer, private val rideId: Long) : PollingViewModel() {

    private val _state = MutableStateFlow(RideState())
    val state: StateFlow<RideState> = _state

    init {
        // PollingViewModel decides the interval and lifetime; refresh is the repeated body.
        startPolling { refresh() }
        listen(c.realtime, "private-ride.$rideId")
        viewModelScope.launch {
            // On failure nothing changes, so reasons stays an empty list.
            apiCall { c.api.cancellationReasons() }.onSuccess { r -> _state.update { it.copy(reasons = r) } }
        }
    }

    private suspend fun refresh() {
        apiCall { c.api.ride(rideId) }
            .onSuccess { ride ->
                _state.update { it.copy(ride = ride, error = null, lastStatus = ride.status) }
                // The loop stops itself from inside refresh once the ride is not active.
                if (!ride.isActive) stopPolling()
            }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    fun cancel(reasonId: Long?) {
        // This is set before launching, so the UI shows cancelling before the request starts.
        _state.update { it.copy(cancelling = true, error = null) }
        viewModelScope.launch {
            // reasonId may be null and is passed to CancelRideBody unchanged.
            apiCall { c.api.cancelRide(rideId, CancelRideBody(reasonId)) }
                .onSuccess { ride -> _state.update { it.copy(cancelling = false, ride = ride) } }
                .onFailure { e -> _state.update { it.copy(cancelling = false, error = e.message) } }
        }
    }
}
