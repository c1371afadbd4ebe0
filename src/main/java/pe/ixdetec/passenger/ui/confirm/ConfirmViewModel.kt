/*
 * Drives the ride confirmation screen. From the trip draft's pickup point it finds the serving
 * city and the vehicle categories, then asks the API for a fare quote. The passenger can then
 * adjust the offered price, payment, comment and coupon, and create the ride request. All of this
 * lives in one ConfirmState flow that every action replaces through update. A quote needs a city
 * and a category, so nothing is quoted until load has finished. When createdRequestId is set, it stays as
 * a one-shot signal until consumeCreated clears it.
 */
package pe.ixdetec.passenger.ui.confirm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.PromoValidation
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.trip.uploadParcelPhoto
import pe.ixdetec.passenger.ui.common.availableFor
import kotlin.math.cos
import kotlin.math.sqrt

internal class ConfirmViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * The draft is a snapshot taken at construction, and only its stops are synced again later, so
     * body sends the origin and destination captured here.
     */
    private val _state = MutableStateFlow(ConfirmState(draft = c.tripDraft.state.value))
    val state: StateFlow<ConfirmState> = _state

    init {
        load()
        // Si cambian las paradas del borrador, se recotiza con la nueva ruta.
        // `drop(1)` omite el valor inicial (load() ya cotiza).
        viewModelScope.launch {
            // distinctUntilChanged keeps an identical stop list from triggering another quote
            // request.
            c.tripDraft.state.map { it.stops }.distinctUntilChanged()
                .drop(1).collect { stops ->
                    _state.update { it.copy(draft = it.draft.copy(stops = stops)) }
                    quote()
                }
        }
    }

    fun removeStop(index: Int) = c.tripDraft.removeStop(index)

    fun load() {
        val draft = c.tripDraft.state.value
        // Without a pickup point nothing is requested and loading is never set.
        val origin = draft.origin ?: return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // Either failed call ends the coroutine through fail, which clears loading and shows
            // the error message.
            val cities = apiCall { c.api.cities() }.getOrElse { fail(it.message); return@launch }
            val categories = apiCall { c.api.vehicleCategories() }.getOrElse { fail(it.message); return@launch }
            val available = categories.availableFor(draft.parcel)

            // La ciudad sale del punto de recogida.
            val city = nearestCity(cities.filter { it.urbanService }, origin.lat, origin.lng)
            if (city == null) {
                // No urban city covers the pickup, so an intercity-only city covering it picks the
                // more specific message.
                val intercity = nearestCity(cities.filterNot { it.urbanService }, origin.lat, origin.lng)
                fail(
                    intercity?.let {
                        "En ${it.name} solo hacemos viajes desde y hacia otras ciudades. Usa «A otra ciudad»."
                    } ?: "Aún no operamos en esta zona. Pronto llegaremos a más ciudades.",
                )
                return@launch
            }
            draft.destination?.let { dest ->
                if (kmFrom(city, dest.lat, dest.lng) > city.coverageKm) {
                    fail("El destino queda fuera de ${city.name}. Para viajar a otra ciudad usa «A otra ciudad».")
                    return@launch
                }
            }

            _state.update {
                // The first available category is preselected; with none, categoryId is null and
                // quote sends nothing.
                it.copy(city = city, categories = available, categoryId = available.firstOrNull()?.id, loading = false)
            }
            quote()
        }
    }

    fun selectCategory(id: Long) {
        // Choosing the already selected category would only repeat the same quote.
        if (id == _state.value.categoryId) return
        _state.update { it.copy(categoryId = id) }
        quote()
    }

    private fun quote() {
        val s = _state.value
        // body returns null until origin, destination, city and category all exist.
        val body = body(s, offered = null) ?: return
        _state.update { it.copy(quoting = true, error = null) }
        viewModelScope.launch {
            apiCall { c.api.quote(body) }
                .onSuccess { q ->
                    _state.update { it.copy(quote = q, priceText = "%.2f".format(q.referenceFare), quoting = false) }
                }
                .onFailure { e -> _state.update { it.copy(quote = null, quoting = false, error = e.message) } }
        }
    }

    /** Solo dígitos, punto o coma; máximo 7 caracteres. */
    fun onPrice(text: String) = _state.update {
        // Filtering runs before take, so rejected characters never count toward the seven.
        it.copy(priceText = text.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(7))
    }

    fun stepPrice(delta: Double) {
        val q = _state.value.quote ?: return
        // If there is no usable typed price, the step starts from the reference fare; e.g. 12.00
        // plus 0.50 with maxOffer 12.30 yields "12.30".
        val current = _state.value.price ?: q.referenceFare
        val next = (current + delta).coerceIn(q.minOffer, q.maxOffer)
        _state.update { it.copy(priceText = "%.2f".format(next)) }
    }

    fun onPayment(method: String) = _state.update { it.copy(paymentMethod = method) }

    /**
     * The text is trimmed when sent, and a blank comment is sent as null.
     */
    fun onComment(text: String) = _state.update { it.copy(comment = text.take(255)) }

    /** Guarda el cupón validado (o lo quita con null). */
    fun setPromo(p: PromoValidation?) = _state.update { it.copy(promo = p) }

    fun submit() {
        val s = _state.value
        if (!s.canSubmit) return
        // Passing the price as offered is what lets body attach the coupon code.
        val body = body(s, offered = s.price) ?: return
        _state.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            apiCall { c.api.createRideRequest(body) }
                .onSuccess { dto ->
                    uploadParcelPhoto(c, dto)
                    _state.update { it.copy(submitting = false, createdRequestId = dto.id) }
                }
                .onFailure { e -> _state.update { it.copy(submitting = false, error = e.message) } }
        }
    }

    /** La navegación ya salió. Limpia la señal para que no se repita. */
    fun consumeCreated() = _state.update { it.copy(createdRequestId = null) }

    private fun body(s: ConfirmState, offered: Double?): RideRequestBody? {
        val origin = s.draft.origin ?: return null
        val destination = s.draft.destination ?: return null
        val city = s.city ?: return null
        val categoryId = s.categoryId ?: return null
        // El cupón solo acompaña a una oferta; el quote lo manda null.
        val couponCode = if (offered != null) s.promo?.code else null
        return RideRequestBody(
            cityId = city.id,
            vehicleCategoryId = categoryId,
            originAddress = origin.address,
            originLat = origin.lat,
            originLng = origin.lng,
            destinationAddress = destination.address,
            destinationLat = destination.lat,
            destinationLng = destination.lng,
            offeredFare = offered,
            paymentMethod = s.paymentMethod,
            comment = s.comment.trim().ifBlank { null },
            promoCode = couponCode,
            // Paradas intermedias solo en un viaje normal, no con paquete.
            stops = s.draft.stops.takeIf { it.isNotEmpty() && s.draft.parcel == null },
            kind = if (s.draft.parcel != null) "parcel" else null,
            parcel = s.draft.parcel,
        )
    }

    fun dismissError() = _state.update { it.copy(error = null) }

    /**
     * Only load reports through here; it resets loading but leaves quoting and submitting
     * untouched.
     */
    private fun fail(message: String?) = _state.update { it.copy(loading = false, error = message) }

    /** Ciudad más cercana cuya cobertura incluye el punto dado. */
    private fun nearestCity(cities: List<City>, lat: Double, lng: Double): City? =
        cities.map { it to kmFrom(it, lat, lng) }
            .filter { (city, km) -> km <= city.coverageKm }
            .minByOrNull { (_, km) -> km }
            ?.first

    /**
     * Flat-earth approximation: the longitude difference is scaled by the cosine of the mean
     * latitude, and the distance in degrees times 111 gives kilometres; e.g. 0.1° of latitude
     * apart gives 11.1 km.
     */
    private fun kmFrom(city: City, lat: Double, lng: Double): Double {
        val dx = (city.lng - lng) * cos(Math.toRadians((city.lat + lat) / 2))
        val dy = city.lat - lat
        return sqrt(dx * dx + dy * dy) * 111.0
    }
}
