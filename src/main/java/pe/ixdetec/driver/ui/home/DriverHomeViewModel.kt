/*
 * Holds the state of the driver's home screen in one DriverHomeState flow. That flow is fed by a
 * profile fetch at creation, realtime channels for approved drivers, a sync every 4 seconds and
 * the user's actions. sync is the central step. It first looks for a current ride, then clears
 * requests if the driver is offline, and otherwise loads nearby requests. offer and withdraw set
 * busyRequestId before calling the server, run sync, and clear it afterwards. The location flows
 * belong to DriverContainer, so they are shared with anything else holding that container.
 */
package pe.ixdetec.driver.ui.home

import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import pe.ixdetec.core.data.api.ApiException
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.NearbyCar
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.OnlineBody
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.driver.DriverContainer

class DriverHomeViewModel(private val c: DriverContainer) : PollingViewModel() {

    private val _state = MutableStateFlow(DriverHomeState())
    val state: StateFlow<DriverHomeState> = _state

    // GPS del teléfono (compartido vía DriverContainer).
    val myLocation: MutableStateFlow<LatLng?> = c.lastFix
    val locationError: MutableStateFlow<String?> = c.locationError

    init {
        viewModelScope.launch {
            // A failure here stores only the error, and the profile stays at its default until a
            // later reload succeeds.
            apiCall { c.api.driverProfile() }
                .onSuccess { res ->
                    _state.update { it.copy(profile = res.profile) }
                    val p = res.profile
                    val categoryId = p?.vehicle?.category?.id
                    // Tiempo real: canal de la ciudad/categoría y canal privado del conductor.
                    if (p != null && p.isApproved && p.cityId != null && categoryId != null) {
                        // Subscribes only when the driver is approved and has both a city and a
                        // vehicle category. For city 3 and category 2 the first channel is
                        // "private-drivers.city.3.category.2". Otherwise the screen relies on
                        // polling alone.
                        listen(
                            c.realtime,
                            "private-drivers.city.${p.cityId}.category.$categoryId",
                            "private-driver.${p.id}",
                        )
                    }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                }
        }
        // Sondeo cada 4 s.
        startPolling(4000) { sync() }
    }

    /**
     * Counts calls to sync and is changed only there.
     */
    private var syncs = 0

    private suspend fun sync() {
        // The counter rises before the check, so the profile reloads on calls 8, 16 and so on, and
        // never on the first call.
        syncs++
        // Re-trae el perfil cada 8 sincronizaciones.
        if (syncs % 8 == 0) loadProfile()

        // Viaje en curso: se expone su id y si alguna oferta seguía pendiente.
        apiCall { c.api.driverCurrent() }.onSuccess { cur ->
            if (cur.type == "ride" && cur.ride != null) {
                _state.update { s ->
                    val won = s.requests.any { r -> r.offers.any { o -> o.status == "pending" } }
                    s.copy(activeRideId = cur.ride.id, activeRideWon = won)
                }
                // Ends sync, so while a ride is current the requests list is left as it was and
                // nearby requests are not fetched.
                return
            }
        }
        // Sin viaje y desconectado: no se muestran solicitudes.
        if (!_state.value.isOnline) {
            // Also clears the stale-GPS flag, since it only matters while requests are being
            // loaded.
            _state.update { it.copy(requests = emptyList(), waitingGps = false) }
            return
        }
        // Solicitudes cercanas; location_stale activa el aviso de GPS rezagado en lugar del error.
        apiCall { c.api.nearbyRequests() }
            .onSuccess { list ->
                _state.update { it.copy(requests = list, error = null, waitingGps = false) }
            }
            .onFailure { e ->
                if (e is ApiException && e.code == "location_stale") {
                    // Keeps the current requests and any earlier error as they are.
                    _state.update { it.copy(waitingGps = true) }
                } else {
                    // Other failures keep the last requests list on screen.
                    _state.update { it.copy(error = e.message) }
                }
            }
    }

    /**
     * Silent on failure, and ignores a null profile, so the last known profile is never wiped
     * here.
     */
    private suspend fun loadProfile() {
        apiCall { c.api.driverProfile() }.onSuccess { res ->
            res.profile?.let { p -> _state.update { it.copy(profile = p) } }
        }
    }

    fun refreshProfile() {
        viewModelScope.launch { loadProfile() }
    }

    // Autos cercanos a la última ubicación conocida.
    val cars = MutableStateFlow<List<NearbyCar>>(emptyList())

    suspend fun loadCars() {
        // Without a fix this returns at once and cars keeps its previous list.
        val here = c.lastFix.value ?: return
        apiCall { c.api.nearbyCars(here.latitude, here.longitude) }.onSuccess { cars.value = it.data }
    }

    /** Aviso suave que reemplaza el error actual. */
    fun notify(message: String) {
        // Clears error so that only the new message shows.
        _state.update { it.copy(error = null, info = message) }
    }

    /** Se desconecta y, si lo logra, llama a [onDisconnected]. */
    fun leaveToPassenger(onDisconnected: () -> Unit) {
        // Ya está fuera de servicio: no hace falta llamar al servidor.
        if (!_state.value.isOnline) { onDisconnected(); return }
        // leaving stays true until the server answers, and onDisconnected runs only on success.
        _state.update { it.copy(error = null, leaving = true) }
        viewModelScope.launch {
            apiCall { c.api.setOnline(OnlineBody(false)) }
                .onSuccess { p ->
                    _state.update { it.copy(profile = p, requests = emptyList(), leaving = false) }
                    onDisconnected()
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message, leaving = false) }
                }
        }
    }

    /**
     * Clears the ride marker once it has been handled; the next sync sets it again if the ride is
     * still current.
     */
    fun consumeActiveRide() {
        _state.update { it.copy(activeRideId = null, activeRideWon = false) }
    }

    // Marca el cambio en curso; el servidor confirma el estado final.
    fun setOnline(online: Boolean, onResult: (Boolean) -> Unit) {
        // togglingOnline stays true until the server responds either way.
        _state.update { it.copy(togglingOnline = true, error = null) }
        viewModelScope.launch {
            apiCall { c.api.setOnline(OnlineBody(online)) }
                .onSuccess { p ->
                    _state.update { s ->
                        s.copy(
                            profile = p,
                            requests = if (p.isOnline) s.requests else emptyList(),
                            togglingOnline = false,
                        )
                    }
                    onResult(p.isOnline)
                }
                .onFailure { e ->
                    _state.update { it.copy(togglingOnline = false, error = e.message) }
                    // On failure the reported value is the unchanged online status, not the one
                    // that was asked for.
                    onResult(_state.value.isOnline)
                }
        }
    }

    fun offer(request: RideRequestDto, price: Double?) {
        // busyRequestId marks which request has a call in flight.
        _state.update { it.copy(busyRequestId = request.id, error = null) }
        viewModelScope.launch {
            val refused = apiCall { c.api.makeOffer(request.id, OfferBody(price)) }
                .onSuccess {
                    _state.update { it.copy(info = "Oferta enviada. Esperando respuesta del pasajero.") }
                }
                .onFailure { e ->
                    _state.update { it.copy(error = e.message) }
                    // Bloqueado por saldo: re-traer el perfil.
                    if (e is ApiException && e.code == "wallet_low_balance") loadProfile()
                }.exceptionOrNull()
            // Runs whether or not the offer succeeded, and busyRequestId is cleared only after this
            // refresh ends; a refusal's message stays, though a good refresh clears errors.
            sync()
            _state.update { it.copy(busyRequestId = null, error = refused?.message ?: it.error) }
        }
    }

    fun withdraw(offerId: Long, requestId: Long) {
        _state.update { it.copy(busyRequestId = requestId) }
        viewModelScope.launch {
            val refused = apiCall { c.api.withdrawOffer(offerId) }.onFailure { e ->
                _state.update { it.copy(error = e.message) }
            }.exceptionOrNull()
            sync()
            _state.update { it.copy(busyRequestId = null, error = refused?.message ?: it.error) }
        }
    }

    fun dismiss(requestId: Long) {
        // Ids are only ever added to dismissed here, never removed.
        _state.update { it.copy(dismissed = it.dismissed + requestId) }
    }
}
