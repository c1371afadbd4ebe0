/*
 * Drives the screen where the passenger picks an origin or destination, either by typing or by
 * placing the map center. Typed queries go through onQuery, which waits briefly and calls
 * searchPlaces. The map path runs onMapIdle, which reverse-geocodes the center, and then
 * selectMapCenter. Both paths end in select, which writes the chosen Place into the shared trip
 * draft under field, while everything the UI shows flows through one state flow.
 */
package pe.ixdetec.passenger.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.Place
import pe.ixdetec.core.data.model.SavedAddressBody
import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.trip.PointField

/** Buscar origen o destino. En modo mapa, el centro de la cámara es el punto y se resuelve a dirección. */
internal class SearchViewModel(private val c: AppContainer, val field: PointField) : ViewModel() {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state

    /** El origen ya fijado (si lo hay). */
    val near: LatLng? = c.tripDraft.state.value.origin?.let { LatLng(it.lat, it.lng) }
    /**
     * Filled on the first search that has no origin and then reused, so later searches never ask
     * for the location again during this ViewModel's life.
     */
    private var gpsNear: LatLng? = null  // caché en memoria del último punto conocido por GPS
    private var searchJob: Job? = null
    private var reverseJob: Job? = null

    /**
     * Autocompletado: al escribir, sugerencias tras una breve espera,
     * sesgadas hacia el origen fijado o hacia donde estás.
     */
    fun onQuery(q: String) {
        _state.update { it.copy(query = q, message = null) }
        // Cancelling before the length check means that clearing or shortening the query also
        // drops any request still pending; a query such as " av " trims to 2 characters and only
        // empties the results.
        searchJob?.cancel()
        if (q.trim().length < 3) {
            _state.update { it.copy(results = emptyList(), loading = false) }
            return
        }
        searchJob = viewModelScope.launch {
            // The wait runs inside the job, so a new keystroke within 400 ms cancels it before any
            // network call is made.
            delay(400) // debounce corto: sugiere casi mientras escribes
            _state.update { it.copy(loading = true) }
            val out = searchPlaces(q.trim())
            _state.update {
                it.copy(
                    results = out,
                    loading = false,
                    message = if (out.isEmpty()) "Sin resultados. Prueba con otra referencia o elige en el mapa." else null,
                )
            }
        }
    }

    /**
     * Búsqueda sesgada al ORIGEN ya fijado o, si no lo hay, a la última ubicación conocida:
     *  1) sugerencias del servidor;
     *  2) si no hubo ninguna, búsqueda de direcciones.
     */
    private suspend fun searchPlaces(q: String): List<Place> {
        val draft = c.tripDraft.state.value
        val point = draft.origin?.let { LatLng(it.lat, it.lng) }
            ?: gpsNear ?: c.location.lastKnown()?.also { gpsNear = it }
        // 1) Servidor.
        val apiResults = apiCall { c.api.places(q, point?.latitude, point?.longitude) }
            .getOrNull()?.data?.map { it.toPlace() }.orEmpty()
        // A failed server call becomes an empty list through getOrNull and orEmpty, so the address
        // search runs both on failure and when the server returns nothing.
        if (apiResults.isNotEmpty()) return apiResults
        // 2) Búsqueda de direcciones.
        return c.addressSearch.search(q, point)
    }

    fun setMapMode(on: Boolean) = _state.update { it.copy(mapMode = on) }

    /** Usuario movió el mapa: resolver la dirección del centro. */
    fun onMapIdle(center: LatLng) {
        // Cancelling the previous lookup keeps a slower, older reply from overwriting the address
        // of the newest center.
        reverseJob?.cancel()
        _state.update { it.copy(mapCenter = center, resolvingAddress = true) }
        reverseJob = viewModelScope.launch {
            val addr = c.addressSearch.reverse(center)
            // A null reverse result falls back to the generic label, so mapAddress is never null
            // once a lookup finishes.
            _state.update { it.copy(mapAddress = addr ?: "Punto seleccionado en el mapa", resolvingAddress = false) }
        }
    }

    fun select(place: Place) = c.tripDraft.set(field, place)

    /** Confirmar el punto del centro del mapa como origen/destino. */
    fun selectMapCenter(): Boolean {
        // Returns false until onMapIdle has recorded a center at least once.
        val center = _state.value.mapCenter ?: return false
        val addr = _state.value.mapAddress ?: "Punto seleccionado en el mapa"
        select(Place(addr, center.latitude, center.longitude))
        return true
    }

    fun originIsSet() = c.tripDraft.state.value.origin != null

    /** Guardar el lugar elegido como favorito en la cuenta del pasajero. */
    fun saveFavorite(place: Place, label: String, type: String) {
        viewModelScope.launch {
            val res = apiCall {
                c.api.saveAddress(
                    SavedAddressBody(label.trim(), type, place.address, place.lat, place.lng),
                )
            }
            if (res.isSuccess) _state.update { it.copy(message = "Guardado en tus direcciones.") }
            // The shown message is the exception's own message, which is null when the exception
            // carries none.
            res.onFailure { e -> _state.update { it.copy(message = e.message) } }
        }
    }
}
