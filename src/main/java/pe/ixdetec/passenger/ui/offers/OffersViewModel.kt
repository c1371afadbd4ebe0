/*
 * Tracks one ride request while the passenger waits for driver offers. Polling runs refresh, which
 * copies the latest request into the state flow and ends the wait when a ride is assigned or the
 * search is cancelled or expired. The view model also listens on the request's private realtime
 * channel. User actions go through action, which marks the state busy, calls the API and then
 * refreshes. Accepting an offer is tracked separately through acceptingOfferId.
 */
package pe.ixdetec.passenger.ui.offers

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.AutoAcceptBody
import pe.ixdetec.core.data.model.FareBody
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.passenger.AppContainer

class OffersViewModel(
    private val c: AppContainer,
    private val requestId: Long,
) : PollingViewModel() {
    private val _state = MutableStateFlow(OffersState())
    val state: StateFlow<OffersState> = _state

    init {
        startPolling { refresh() }

        listen(c.realtime, "private-ride-request.$requestId")
    }

    private suspend fun refresh() {
        apiCall { c.api.rideRequest(requestId) }
            .onSuccess { dto ->
                _state.update { it.copy(request = dto, error = null) }
                // viaje ya asignado, o búsqueda cancelada / expirada
                val rideId = dto.rideId
                // The ride id is checked first, so an assigned ride wins over any status value.
                when {
                    rideId != null -> finishWithRide(rideId)
                    dto.status == "cancelled" -> close("Cancelaste la búsqueda.")
                    dto.status == "expired" -> close("Nadie aceptó a tiempo. Prueba subiendo un poco el precio.")
                }
            }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    fun accept(offerId: Long) {
        // Ignores further taps while one acceptance is pending, so only one acceptOffer call runs
        // at a time.
        if (_state.value.acceptingOfferId != null) return
        _state.update { it.copy(acceptingOfferId = offerId, error = null) }
        viewModelScope.launch {
            apiCall { c.api.acceptOffer(offerId) }
                .onSuccess { ride -> finishWithRide(ride.id) }
                .onFailure { e ->
                    // Reloads the request first (a reload clears the error), then clears
                    // acceptingOfferId so another offer can be tried.
                    refresh()
                    _state.update { it.copy(acceptingOfferId = null, error = e.message) }
                }
        }
    }

    fun reject(offerId: Long) = action { c.api.rejectOffer(offerId) }

    fun raiseFare(amount: Double) {
        // Does nothing until a refresh has loaded the request.
        val current = _state.value.request ?: return
        // The body carries the new total rather than the increment: an offered fare of 10.0 raised
        // by 2.0 sends 12.0.
        action { c.api.updateFare(requestId, FareBody(current.offeredFare + amount)) }
    }

    fun setAutoAccept(enabled: Boolean) =
        action { c.api.setAutoAccept(requestId, AutoAcceptBody(enabled)) }

    fun cancel() = action { c.api.cancelRideRequest(requestId) }

    /**
     * Ejecuta una acción sobre la solicitud, muestra el error si falla y luego
     * recarga el estado.
     */
    private fun action(block: suspend () -> Any) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val result = apiCall { block() }
            // Refresh runs even after a failure, and busy is cleared only once it finishes; the
            // error is set after it, since a reload clears it.
            refresh()
            result.onFailure { e -> _state.update { it.copy(error = e.message) } }
            _state.update { it.copy(busy = false) }
        }
    }

    private fun finishWithRide(rideId: Long) {
        // Both end paths stop polling, so the request is no longer fetched on a timer.
        stopPolling()
        c.tripDraft.clearDestination()
        c.tripDraft.clearParcel()
        _state.update { it.copy(rideId = rideId) }
    }

    private fun close(reason: String) {
        stopPolling()
        _state.update { it.copy(closed = reason) }
    }
}
