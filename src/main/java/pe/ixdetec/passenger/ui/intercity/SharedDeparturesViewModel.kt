/*
 * Loads the city list once, picks an origin city, then fetches shared departures for it and keeps
 * polling while the ViewModel lives. Every result lands in the single state flow. load reads the
 * current originCityId each time, so polling follows origin changes without restarting.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.JoinDepartureBody
import pe.ixdetec.core.data.model.SharedDeparture
import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.trip.TripDraft
import kotlin.math.cos
import kotlin.math.sqrt

/** Shared departures from the city nearest to the trip origin, refreshed every 30 s. */
class SharedDeparturesViewModel(private val c: AppContainer) : ViewModel() {

    val state = MutableStateFlow(DeparturesState())
    internal val draft: StateFlow<TripDraft> = c.tripDraft.state

    init {
        viewModelScope.launch {
            apiCall { c.api.cities() }
                .onSuccess { cities ->
                    val pos = c.tripDraft.state.value.origin?.let { it.lat to it.lng }
                        ?: if (c.location.hasPermission()) c.location.current()?.latLng?.let { it.latitude to it.longitude }
                        else null
                    // Without a position, the first urban-service city is used; with no cities the
                    // origin stays null and load does nothing.
                    val origin = pos?.let { (lat, lng) -> cities.minByOrNull { km(it, lat, lng) } }
                        ?: cities.firstOrNull { it.urbanService }
                    state.update { it.copy(cities = cities, originCityId = origin?.id) }
                    load()
                    // Stops when viewModelScope is cancelled.
                    while (true) { delay(30_000); load() }
                }
                .onFailure { state.update { s -> s.copy(departures = emptyList(), error = it.message) } }
        }
    }

    fun setOrigin(id: Long) {
        // Null departures show loading for the new city; the destination belonged to the old one.
        state.update { it.copy(originCityId = id, departures = null, destinationName = null) }
        viewModelScope.launch { load() }
    }

    fun setDestination(name: String?) {
        state.update { it.copy(destinationName = name) }
    }

    suspend fun load() {
        val origin = state.value.originCityId ?: return
        // A late answer for a city no longer chosen is dropped.
        apiCall { c.api.sharedDepartures(origin) }
            .onSuccess { r -> state.update { if (it.originCityId != origin) it else it.copy(departures = r.data, error = null) } }
            .onFailure { e -> state.update { s -> if (s.originCityId != origin) s else s.copy(departures = s.departures ?: emptyList(), error = e.message) } }
    }

    fun join(d: SharedDeparture, codes: List<String>) {
        // Without a pickup point, the call is ignored.
        val pickup = c.tripDraft.state.value.origin ?: return
        state.update { it.copy(joining = true, error = null) }
        viewModelScope.launch {
            apiCall {
                c.api.joinDeparture(
                    d.id,
                    JoinDepartureBody(codes, pickup.address, pickup.lat, pickup.lng)
                )
            }
                .onSuccess { ride -> state.update { it.copy(joining = false, joinedRideId = ride.id) } }
                .onFailure { e -> state.update { it.copy(joining = false, error = e.message) }; load() }
        }
    }

    /**
     * Clearing joinedRideId stops the join event from being handled twice.
     */
    fun consumeJoined() = state.update { it.copy(joinedRideId = null) }

    private fun km(city: City, lat: Double, lng: Double): Double {
        // Longitude degrees are scaled by the cosine of the mean latitude; a city 1° north at the
        // same longitude gives 111 km.
        val dLng = (city.lng - lng) * cos(Math.toRadians((city.lat + lat) / 2.0))
        val dLat = city.lat - lat
        return sqrt(dLng * dLng + dLat * dLat) * 111.0
    }
}
