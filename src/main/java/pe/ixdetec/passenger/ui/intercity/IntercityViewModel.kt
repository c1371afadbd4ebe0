/*
 * Drives the intercity request screen. On creation it loads cities and vehicle categories,
 * defaults the origin city to the one nearest the pickup in the shared trip draft, and keeps
 * following the pickup until the passenger picks an origin. Route, category, shared and schedule
 * changes all pass through edit, which clears the error, fetches a fresh quote and refreshes
 * shared departures. Submit and requote build the same request body, and joining a shared
 * departure takes its own path. Results reach the screen as createdRequestId or joinedRideId, which
 * the consume methods then clear.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.JoinDepartureBody
import pe.ixdetec.core.data.model.PromoValidation
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.data.model.SharedDeparture
import pe.ixdetec.core.util.limaIso
import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.trip.TripDraft
import pe.ixdetec.passenger.trip.uploadParcelPhoto
import pe.ixdetec.passenger.ui.common.availableFor

/** Intercity request — city to city, now or scheduled. */
class IntercityViewModel(
    private val c: AppContainer,
    initialShared: Boolean = false,
) : ViewModel() {

    /**
     * Shared mode starts on only when asked for and the draft carries no parcel; a parcel request
     * never starts shared.
     */
    private val _state = MutableStateFlow(
        IntercityState(shared = initialShared && c.tripDraft.state.value.parcel == null),
    )
    val state: StateFlow<IntercityState> = _state

    internal val draft: StateFlow<TripDraft> = c.tripDraft.state

    /** Set once the passenger picks an origin, so later pickup changes no longer
     *  override that choice. */
    private var originChosen = false
    /** The quote in flight; a newer edit cancels it, so an older answer can't overwrite a newer one. */
    private var quoteJob: Job? = null

    init {
        viewModelScope.launch {
            // If cities fail, fail clears loading and shows the error. If categories fail
            // after cities succeed, return@launch ends the whole coroutine, so the
            // pickup-following collector below never starts.
            apiCall { c.api.cities() }
                .onSuccess { cities ->
                    val cats = apiCall { c.api.vehicleCategories() }
                        .getOrElse { fail(it.message); return@launch }
                        .availableFor(c.tripDraft.state.value.parcel, intercity = true)
                    // Default the origin to the city nearest the pickup when known,
                    // otherwise the first city.
                    val origin = c.tripDraft.state.value.origin
                    val nearest = if (origin != null) {
                        // Nearness is the sum of the absolute latitude and longitude differences
                        // in degrees. For a pickup at (-12.0, -77.0), a city at (-12.1, -76.9)
                        // scores 0.2 and one at (-11.5, -77.0) scores 0.5, so the first wins. A
                        // null result only happens when the list is empty, and then firstOrNull is
                        // null too.
                        cities.minByOrNull { kotlin.math.abs(it.lat - origin.lat) + kotlin.math.abs(it.lng - origin.lng) }
                            ?: cities.firstOrNull()
                    } else cities.firstOrNull()
                    // This update bypasses edit, so loading cities alone requests no quote and no
                    // departures.
                    _state.update {
                        it.copy(
                            cities = cities,
                            categories = cats,
                            originCityId = nearest?.id,
                            categoryId = cats.firstOrNull()?.id,
                            loading = false,
                        )
                    }
                    // Until the passenger picks an origin, follow the pickup: snap the
                    // origin to the city nearest each new pickup and clear a destination
                    // that equals it.
                    c.tripDraft.state.map { it.origin }.distinctUntilChanged().collect { p ->
                        if (p != null && !originChosen) {
                            // The collector lives as long as viewModelScope. Its first emission is
                            // the current pickup, so the origin snaps again right away, and
                            // distinctUntilChanged skips repeats of the same pickup. These updates
                            // also bypass edit, so they trigger no requote.
                            cities.minByOrNull { city -> kotlin.math.abs(city.lat - p.lat) + kotlin.math.abs(city.lng - p.lng) }?.let { near ->
                                _state.update {
                                    // A destination equal to the new origin is cleared, so the
                                    // route never has the same city at both ends.
                                    it.copy(
                                        originCityId = near.id,
                                        destinationCityId = if (it.destinationCityId == near.id) null else it.destinationCityId,
                                    )
                                }
                            }
                        }
                    }
                }
                .onFailure { fail(it.message) }
        }
    }

    fun setOrigin(id: Long) {
        // Once set, this stops the collector above from moving the origin on later pickup changes.
        originChosen = true
        edit { it.copy(originCityId = id, destinationCityId = if (it.destinationCityId == id) null else it.destinationCityId) }
    }
    fun setDestination(id: Long) = edit { it.copy(destinationCityId = id) }
    fun setCategory(id: Long) = edit {
        val cat = it.categories.find { category -> category.id == id }
        // Capacity falls back to 4 when the category is not found or has no seat count. Seat codes
        // missing from the new layout are dropped.
        val layout = seatLayout(cat?.seats ?: 4)
        it.copy(categoryId = id, seatCodes = it.seatCodes.filter { s -> s in layout })
    }
    fun setShared(shared: Boolean) = edit { it.copy(shared = shared) }

    /** Toggles a seat selection (sized to the chosen vehicle's capacity). */
    fun toggleSeat(code: String) = _state.update {
        // Removing a seat is always allowed. When adding, the whole list is filtered against the
        // layout for maxSeats, so a code outside it is dropped at once. Seat changes do not
        // requote.
        val next = if (code in it.seatCodes) it.seatCodes - code
        else (it.seatCodes + code).filter { s -> s in seatLayout(it.maxSeats) }
        it.copy(seatCodes = next)
    }

    /** Joins a shared departure with the chosen seats. Success sets `joinedRideId`. */
    fun join(departure: SharedDeparture, codes: List<String>) {
        // Without a pickup the call returns quietly and never sets loading.
        val origin = c.tripDraft.state.value.origin ?: return
        // The snapshot taken here supplies the body, so edits made while the call runs do not
        // change it.
        val st = _state.value
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            // On failure the error is shown and departures are reloaded.
            apiCall {
                c.api.joinDeparture(
                    departure.id,
                    JoinDepartureBody(
                        seatCodes = codes,
                        originAddress = origin.address, originLat = origin.lat, originLng = origin.lng,
                        destinationAddress = st.destinationReference.trim().ifBlank { null },
                        paymentMethod = st.paymentMethod,
                        comment = st.comment.trim().ifBlank { null },
                    ),
                )
            }.onSuccess { ride -> _state.update { it.copy(loading = false, joinedRideId = ride.id) } }
             .onFailure { e -> _state.update { it.copy(loading = false, error = e.message) }; loadDepartures() }
        }
    }

    /**
     * Clearing the id lets the screen act on a join only once.
     */
    fun consumeJoined() = _state.update { it.copy(joinedRideId = null) }

    /** Fetches shared departures on the chosen route while the shared filter is on;
     *  clears them otherwise and for a parcel. */
    fun loadDepartures() {
        val st = _state.value
        // Departures are cleared whenever shared mode is off, no origin city is set, or the draft
        // carries a parcel.
        if (!st.shared || st.originCityId == null || c.tripDraft.state.value.parcel != null) {
            _state.update { it.copy(departures = emptyList()) }
            return
        }
        viewModelScope.launch {
            // The origin id was checked on this same snapshot. The destination may be null. A
            // failure is ignored and the previous list stays.
            apiCall { c.api.sharedDepartures(st.originCityId, st.destinationCityId) }
                .onSuccess { page -> _state.update { it.copy(departures = page.data) } }
        }
    }

    /** Nudges the offered price by `delta`, clamped to the quote's offer range. */
    fun stepPrice(delta: Int) = _state.update { s ->
        val q = s.quote ?: return@update s
        // Without a parsed price the reference fare is the base. With price 58, delta 5 and range
        // 40 to 60, 63 clamps to 60 and becomes "60.00". Locale.US forces a dot separator.
        val current = s.price ?: q.referenceFare
        s.copy(priceText = "%.2f".format(java.util.Locale.US, (current + delta).coerceIn(q.minOffer, q.maxOffer)))
    }

    fun setDepartNow(now: Boolean) = edit { it.copy(departNow = now) }
    fun setDate(d: LocalDate) = edit { it.copy(date = d) }
    fun setTime(t: LocalTime) = edit { it.copy(time = t) }
    fun onReference(v: String) = _state.update { it.copy(destinationReference = v.take(200)) }
    /**
     * Only digits, dots and commas are kept, up to 8 characters. Typing a price does not requote.
     */
    fun onPrice(v: String) = _state.update {
        it.copy(priceText = v.filter { ch -> ch.isDigit() || ch == '.' || ch == ',' }.take(8))
    }
    fun onPayment(m: String) = _state.update { it.copy(paymentMethod = m) }
    fun onComment(v: String) = _state.update { it.copy(comment = v.take(255)) }
    fun setPromo(p: PromoValidation?) = _state.update { it.copy(promo = p) }
    fun consumeCreated() = _state.update { it.copy(createdRequestId = null) }

    /** Applies an edit and clears the error, then re-quotes. */
    private fun edit(transform: (IntercityState) -> IntercityState) {
        // Every edit clears the error before requote and loadDepartures read the new state.
        _state.update { transform(it).copy(error = null) }
        requote()
        // The shared-departure filter also depends on the route (origin / destination).
        loadDepartures()
    }

    fun requote() {
        // A quote is built with no offered price, which also leaves out the promo code. An
        // incomplete route clears the quote.
        quoteJob?.cancel()
        val body = body(null)
        if (body == null) {
            _state.update { it.copy(quote = null, quoting = false) }
            return
        }
        _state.update { it.copy(quoting = true) }
        quoteJob = viewModelScope.launch {
            apiCall { c.api.quote(body) }
                .onSuccess { q ->
                    _state.update {
                        // A successful quote overwrites priceText with the reference fare,
                        // replacing any offer typed earlier.
                        it.copy(quote = q, priceText = "%.2f".format(java.util.Locale.US, q.referenceFare), quoting = false)
                    }
                }
                .onFailure { e -> _state.update { it.copy(quote = null, quoting = false, error = e.message) } }
        }
    }

    fun submit() {
        val st = _state.value
        // Any schedule, price or seat validation error blocks the submission.
        if (st.scheduleError != null || st.priceError != null || st.seatError != null) return
        val body = body(st.price) ?: return
        _state.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            // The parcel photo upload runs before createdRequestId is published.
            apiCall { c.api.createRideRequest(body) }
                .onSuccess { ride -> uploadParcelPhoto(c, ride); _state.update { it.copy(submitting = false, createdRequestId = ride.id) } }
                .onFailure { e -> _state.update { it.copy(submitting = false, error = e.message) } }
        }
    }

    /**
     * Returns null until the pickup, origin city, destination city and category are all present.
     */
    private fun body(offered: Double?): RideRequestBody? {
        val st = _state.value
        val origin = c.tripDraft.state.value.origin ?: return null
        val originCity = st.originCity ?: return null
        val destinationCity = st.destinationCity ?: return null
        val categoryId = st.categoryId ?: return null
        // An empty destination reference falls back to a label built from the destination city
        // name. scheduledAt is sent only for scheduled trips, and the seat count only in shared
        // mode.
        return RideRequestBody(
            cityId = originCity.id,
            destinationCityId = destinationCity.id,
            vehicleCategoryId = categoryId,
            originAddress = origin.address,
            originLat = origin.lat,
            originLng = origin.lng,
            destinationAddress = st.destinationReference.trim().ifBlank { "Centro de ${destinationCity.name}" },
            destinationLat = destinationCity.lat,
            destinationLng = destinationCity.lng,
            offeredFare = offered,
            paymentMethod = st.paymentMethod,
            comment = st.comment.trim().ifBlank { null },
            serviceType = "intercity",
            scheduledAt = if (st.departNow) null else limaIso(st.date, st.time),
            promoCode = if (offered != null) st.promo?.code else null,
            kind = if (c.tripDraft.state.value.parcel != null) "parcel" else null,
            parcel = c.tripDraft.state.value.parcel,
            isShared = st.shared && c.tripDraft.state.value.parcel == null,
            seats = if (st.shared) st.seats else null,
            departNow = st.departNow,
            // Seat codes only for a shared request with seats picked.
            seatCodes = if (st.shared && st.seatCodes.isNotEmpty()) st.seatCodes else null,
        )
    }

    /**
     * Stops the city-loading indicator and shows the message, which may be null.
     */
    private fun fail(message: String?) = _state.update { it.copy(loading = false, error = message) }
}
