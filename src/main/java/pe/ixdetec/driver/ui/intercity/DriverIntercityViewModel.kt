/*
 * Holds the driver's intercity screen state: open requests, the driver's reservations and status
 * text. Data arrives through periodic polling of sync and, for eligible drivers, realtime
 * channels. Offer and withdraw both go through act, which marks the request, runs the API call and
 * then resyncs. Every change goes through the single state flow.
 */
package pe.ixdetec.driver.ui.intercity

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.driver.DriverContainer

class DriverIntercityViewModel(private val c: DriverContainer) : PollingViewModel() {
    private val _state = MutableStateFlow(DriverIntercityState())
    val state: StateFlow<DriverIntercityState> = _state

    init {
        startPolling(
            20_000,
            60_000,
        ) { sync() }

        viewModelScope.launch {
            // Listening starts only if the profile loads and the driver is approved with a city
            // and a vehicle category; otherwise polling alone refreshes the data.
            val profile = apiCall { c.api.driverProfile() }.getOrNull()?.profile ?: return@launch
            val categoryId = profile.vehicle?.category?.id ?: return@launch
            if (!profile.isApproved || profile.cityId == null) return@launch
            listen(
                c.realtime,
                "private-drivers.city.${profile.cityId}.category.$categoryId",
                "private-driver.${profile.id}",
            )
        }
    }

    private suspend fun sync() {
        apiCall { c.api.intercityRequests() }.onSuccess { requests ->
            _state.update { it.copy(available = requests, error = null) }
        }.onFailure { error ->
            _state.update { it.copy(available = it.available ?: emptyList(), error = error.message) }
        }
        // A failed reservations call leaves the previous rides in place.
        apiCall { c.api.driverReservations() }.onSuccess { rides ->
            _state.update { it.copy(reservations = rides) }
        }
    }

    fun offer(request: RideRequestDto, price: Double?) = act(request.id) {
        apiCall { c.api.makeOffer(request.id, OfferBody(price)) }.onSuccess {
            _state.update { it.copy(info = "Oferta enviada. Te avisaremos si el pasajero la acepta.") }
        }
    }

    fun withdraw(requestId: Long, offerId: Long) = act(requestId) {
        apiCall { c.api.withdrawOffer(offerId) }
    }

    // Marks the request as in progress, runs the action, then refreshes and clears the mark.
    private fun act(requestId: Long, block: suspend () -> Result<*>) {
        _state.update { it.copy(busyRequestId = requestId, error = null, info = null) }
        viewModelScope.launch {
            block().onFailure { error -> _state.update { it.copy(error = error.message) } }
            // Runs whether or not the action failed.
            sync()
            // Cleared only after sync returns, so the request stays marked until the refreshed
            // lists are in state.
            _state.update { it.copy(busyRequestId = null) }
        }
    }
}
