/*
 * Drives the passenger home screen by merging backend trip state, saved addresses, user data, the
 * GPS fix and nearby cars into one HomeState flow. It also writes pickup and destination points
 * into the shared trip draft, which it exposes as draft. The redirect field is a one-shot signal:
 * the UI must clear it with consumeRedirect after navigating.
 */
package pe.ixdetec.passenger.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.Place
import pe.ixdetec.core.data.model.SavedAddress
import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.trip.PointField
import pe.ixdetec.passenger.trip.TripDraft

class HomeViewModel(private val c: AppContainer) : ViewModel() {

    private val _state = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _state
    internal val draft: StateFlow<TripDraft> = c.tripDraft.state

    fun refresh() {
        viewModelScope.launch {
            // The three requests run one after another in a single coroutine. A failed
            // current-state call only sets error and does not stop addresses or user data
            // from loading.
            apiCall { c.api.currentState() }
                .onSuccess { cur ->
                    val redirect = when (cur.type) {
                        "ride" -> cur.ride?.let { Redirect.Ride(it.id) }
                        // una búsqueda minimizada NO redirige a la pantalla.
                        "ride_request" -> cur.rideRequest?.takeIf { it.id != c.minimizedSearch.value }?.let { Redirect.Offers(it.id) }
                        else -> null
                    }
                    // Any type other than an active ride or a non-minimized request writes a null
                    // redirect, so a stale redirect from an earlier refresh is dropped.
                    _state.update { it.copy(redirect = redirect, error = null) }
                }
                .onFailure { e -> _state.update { it.copy(error = e.message) } }

            apiCall { c.api.addresses() }.onSuccess { list ->
                _state.update { it.copy(addresses = list) }
            }
            // Datos del pasajero.
            apiCall { c.api.me() }.onSuccess { user ->
                _state.update { it.copy(user = user) }
            }
        }
    }

    /**
     * Without this, a later state emission would still carry the redirect and navigate a second
     * time.
     */
    fun consumeRedirect() = _state.update { it.copy(redirect = null) }

    /** Carga los autos cercanos alrededor del origen (o de la ubicación actual). */
    suspend fun loadCars() {
        // The draft origin wins over the last GPS fix. If neither exists, it returns without a
        // request. The caller supplies the coroutine.
        val target = c.tripDraft.state.value.origin
            ?.let { LatLng(it.lat, it.lng) } ?: _state.value.myLocation ?: return
        apiCall { c.api.nearbyCars(target.latitude, target.longitude) }.onSuccess { res ->
            _state.update { it.copy(cars = res.data) }
        }
    }

    /**
     * Centra el mapa en el GPS. Si el fijo es poco preciso, lo avisamos en vez
     * de pintarlo como exacto.
     */
    fun locate() {
        // Sin permiso no lo pedimos otra vez: solo indicamos cómo seguir.
        if (!c.location.hasPermission()) {
            _state.update {
                it.copy(locationError = "Activa el permiso de ubicación o escribe tu dirección.")
            }
            return
        }
        // Locating is set before the coroutine starts, and both exit paths below reset it.
        _state.update { it.copy(locating = true, locationError = null) }
        viewModelScope.launch {
            val fix = c.location.current()
            if (fix == null) {
                _state.update {
                    it.copy(
                        locating = false,
                        locationError = "No pudimos obtener tu ubicación. Revisa que el GPS esté encendido.",
                    )
                }
                return@launch
            }
            // The fallback label is the same text checked below, so a later locate can still
            // replace a generic origin.
            val label = c.addressSearch.reverse(fix.latLng) ?: "Ubicación actual"
            // Lo llenamos solo si aún no hay origen o si es la ubicación actual
            // genérica, marcado como impreciso cuando la lectura lo es.
            val current = c.tripDraft.state.value.origin
            // An origin the passenger chose is never overwritten by GPS.
            if (current == null || current.address == "Ubicación actual") {
                c.tripDraft.set(
                    PointField.ORIGIN,
                    Place(label, fix.latLng.latitude, fix.latLng.longitude),
                    imprecise = fix.isImprecise,
                )
            }
            // myLocation is stored even when the origin is kept, so loadCars can fall back to it.
            // toInt truncates the accuracy, so 47.8 shows as ±47 m.
            _state.update {
                it.copy(
                    myLocation = fix.latLng,
                    locating = false,
                    locationError = if (fix.isImprecise) {
                        "Tu ubicación es poco precisa (±${fix.accuracyM.toInt()} m). Confirma el punto de recogida."
                    } else null,
                )
            }
        }
    }

    /** El pasajero negó el permiso en la app: lo explicamos y le damos salida. */
    fun permissionDenied() {
        _state.update {
            it.copy(
                locationError = "Sin permiso de ubicación. Puedes escribir la dirección de recogida.",
            )
        }
    }

    fun chooseSaved(address: SavedAddress) {
        // Only the destination changes; the origin already in the draft stays.
        c.tripDraft.set(PointField.DESTINATION, Place(address.address, address.lat, address.lng))
    }
}
