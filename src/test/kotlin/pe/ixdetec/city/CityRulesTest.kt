/*
 * Tests the rules behind the city ride directly, without screens: ConfirmViewModel's coverage
 * errors and fare limits, OffersViewModel's raise and accept paths, SearchViewModel's query and
 * map fallbacks, TripDraftStore's stop and parcel rules, and the display formatters. The view
 * models read and write the container's shared tripDraft, so points are set in the draft before a
 * view model is built and results are read from the draft afterwards. until() advances the main
 * looper's clock between checks, which the debounced search and the asynchronous loads need in
 * order to finish.
 */
package pe.ixdetec.city

import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.ParcelBody
import pe.ixdetec.core.data.model.Place
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.ui.chat.firstNameOf
import pe.ixdetec.core.util.dateTimeLabel
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.durationLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.newAccount
import pe.ixdetec.passenger.trip.PointField
import pe.ixdetec.passenger.trip.TripDraftStore
import pe.ixdetec.passenger.ui.confirm.ConfirmViewModel
import pe.ixdetec.passenger.ui.offers.OffersViewModel
import pe.ixdetec.passenger.ui.offers.countdownLabel
import pe.ixdetec.passenger.ui.search.SearchViewModel

/** The rules under the passenger's city ride: confirm, offers, the trip draft and the labels they show. */
class CityRulesTest : AppTest() {
    /**
     * The destination for every confirm and offers case; its coordinates are the ones CityRideTest
     * uses for Larcomar.
     */
    private val larcomar = Place("Malecón de la Reserva 610, Miraflores", -12.1318, -77.0303, "Larcomar")

    /** Waits for [done], letting the main looper's clock run (the search waits 400 ms before asking). */
    private fun until(done: () -> Boolean) =
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /**
     * Sets both points in the shared draft before the view model is built, then waits only until
     * loading ends; the state may then hold a coverage error or a quote.
     */
    private fun confirmFrom(origin: Place): ConfirmViewModel {
        container.tripDraft.set(PointField.ORIGIN, origin)
        container.tripDraft.set(PointField.DESTINATION, larcomar)
        return ConfirmViewModel(container).also { vm -> until { !vm.state.value.loading } }
    }

    /**
     * Covers both coverage errors, the three categories with the reference fare as the starting
     * price, and how typed and stepped prices are checked against the quote's limits.
     */
    @Test fun confirmCoverageAndFareLimits() {
        runBlocking { container.session.save(newAccount().token) }
        // A pickup in a city without urban service, and one far from every city.
        assertEquals("En Ica solo hacemos viajes desde y hacia otras ciudades. Usa «A otra ciudad».",
            confirmFrom(Place("Plaza de Armas de Ica", -14.0678, -75.7286)).state.value.error)
        assertEquals("Aún no operamos en esta zona. Pronto llegaremos a más ciudades.",
            confirmFrom(Place("Selva", -5.0, -74.0)).state.value.error)

        val vm = confirmFrom(Place("Plaza Mayor de Lima", -12.0453, -77.0311))
        // Loading can end before the quote arrives, so the quote is waited for separately.
        until { vm.state.value.quote != null }
        val q = vm.state.value.quote!!
        assertEquals(listOf("auto", "moto", "xl"), vm.state.value.categories.map { it.code })
        assertEquals(q.referenceFare, vm.state.value.price!!, 0.001)
        assertTrue(vm.state.value.canSubmit)

        // Input is filtered to digits and the comma: "1a2,5x0000" keeps "12,5000".
        vm.onPrice("1a2,5x0000")
        assertEquals("12,5000", vm.state.value.priceText)
        vm.onPrice("1")
        // A price of 1 is below the minimum, so the error names minOffer and submitting is turned
        // off.
        assertEquals("El mínimo para este viaje es S/ %.2f".format(q.minOffer), vm.state.value.priceError)
        assertFalse(vm.state.value.canSubmit)
        // A step from an out-of-range price snaps to the nearest limit instead of adding 0.50; the
        // same happens from above at 999 with -0.5.
        vm.stepPrice(0.5)
        assertEquals("%.2f".format(q.minOffer), vm.state.value.priceText)
        vm.onPrice("999")
        assertEquals("El máximo para este viaje es S/ %.2f".format(q.maxOffer), vm.state.value.priceError)
        vm.stepPrice(-0.5)
        assertEquals("%.2f".format(q.maxOffer), vm.state.value.priceText)
        // An empty field gives its own message rather than a limit error.
        vm.onPrice("")
        assertEquals("Ingresa un monto", vm.state.value.priceError)

        // A stop added to the draft re-quotes the longer route.
        container.tripDraft.set(PointField.STOP, Place("Av. José Díaz s/n, Lima", -12.0670, -77.0336))
        // Waits both for the draft's stop to reach the state and for the new quote to finish
        // before the distances are compared.
        until { vm.state.value.draft.stops.size == 1 && !vm.state.value.quoting }
        assertTrue(vm.state.value.quote!!.distanceM > q.distanceM)
    }

    /**
     * Raises the fare within and past its limit, tries to accept an offer that was already
     * rejected, and then accepts an open one, which must end the search and empty the draft.
     */
    @Test fun offersRaiseFareAcceptClosedThenOpenOffer() {
        val me = newAccount()
        runBlocking { container.session.save(me.token) }
        val r = runBlocking {
            me.api.createRideRequest(RideRequestBody(1, null, 1, "Plaza Mayor de Lima", -12.0453, -77.0311,
                larcomar.address, larcomar.lat, larcomar.lng))
        }
        val driver = approvedDriver("Dora Díaz")
        val offer = runBlocking { driver.api.makeOffer(r.id, OfferBody()) }
        val vm = OffersViewModel(container, r.id)
        // The view model loads the request by itself; the wait ends when its single offer has
        // arrived.
        until { vm.state.value.request?.offers?.size == 1 }

        vm.raiseFare(2.0)
        until { !vm.state.value.busy && vm.state.value.request!!.offeredFare > r.offeredFare }
        // The raise adds to the request's fare, and the new value is checked on the server too:
        // the fare plus 2.
        assertEquals(r.offeredFare + 2, runBlocking { me.api.rideRequest(r.id).offeredFare }, 0.001)
        // A raise of 500 goes past the trip's maximum, so it must end with an error and busy
        // cleared.
        vm.raiseFare(500.0)
        until { vm.state.value.error != null && !vm.state.value.busy }
        assertTrue(vm.state.value.error!!, vm.state.value.error!!.startsWith("La tarifa máxima para este viaje es S/"))

        // The offer is rejected through the API behind the view model's back, so accepting it must
        // fail, clear acceptingOfferId and give no ride.
        runBlocking { me.api.rejectOffer(offer.id) }
        vm.accept(offer.id)
        until { vm.state.value.error != null && vm.state.value.acceptingOfferId == null }
        assertEquals("Esta oferta ya no está vigente.", vm.state.value.error)
        assertNull(vm.state.value.rideId)

        // An accepted offer ends the search and empties the draft, parcel included.
        container.tripDraft.set(PointField.DESTINATION, larcomar)
        // A destination and a parcel are put in the draft just before the accept, so the test can
        // see the accept clear both.
        container.tripDraft.setParcel(ParcelBody("Rosa", "912345678", "Libros", "small"))
        val second = runBlocking { approvedDriver("Eli Díaz").api.makeOffer(r.id, OfferBody()) }
        vm.accept(second.id)
        until { vm.state.value.rideId != null }
        assertNull(container.tripDraft.state.value.destination)
        assertNull(container.tripDraft.state.value.parcel)
    }

    @Test fun searchNeedsThreeLettersAndFallsBackOnTheMap() {
        runBlocking { container.session.save(newAccount().token) }
        container.tripDraft.set(PointField.ORIGIN, larcomar)   // the geocoder's search is bounded near it
        val vm = SearchViewModel(container, PointField.DESTINATION)
        // " la " trims to two letters, below the three needed, so no search starts and nothing is
        // loading.
        vm.onQuery(" la ")
        assertTrue(vm.state.value.results.isEmpty() && !vm.state.value.loading)
        vm.onQuery("zzqx")
        until { vm.state.value.message != null }
        assertEquals("Sin resultados. Prueba con otra referencia o elige en el mapa.", vm.state.value.message)
        // The map's centre counts only once it has been resolved; with no geocoder answer it gets a generic name.
        assertFalse(vm.selectMapCenter())
        vm.onMapIdle(LatLng(-12.05, -77.03))
        until { !vm.state.value.resolvingAddress }
        assertTrue(vm.selectMapCenter())
        // With no geocoder match, the point gets the generic name together with the idle camera's
        // coordinates.
        assertEquals(Place("Punto seleccionado en el mapa", -12.05, -77.03), container.tripDraft.state.value.destination)

        // A geocoder that reports an error (no network) ends the search and the map's lookup all the same.
        geocoder().error = "Sin conexión"
        vm.onQuery("zzqy")
        until { vm.state.value.message != null }
        assertTrue(vm.state.value.results.isEmpty())
        vm.onMapIdle(LatLng(-12.06, -77.04))
        until { !vm.state.value.resolvingAddress }
        assertEquals("Punto seleccionado en el mapa", vm.state.value.mapAddress)
    }

    /**
     * The draft keeps at most two stops, ignores a stop index out of range, drops stops along with
     * the destination, and replaces the destination with a parcel while keeping the origin.
     */
    @Test fun tripDraftKeepsTwoStopsAndParcelClearsTheRoute() {
        val draft = TripDraftStore()
        val stop = { n: Int -> Place("Parada $n", -12.0, -77.0) }
        draft.set(PointField.DESTINATION, larcomar)
        (1..3).forEach { draft.set(PointField.STOP, stop(it)) }
        assertEquals(listOf("Parada 1", "Parada 2"), draft.state.value.stops.map { it.address })
        // Index 5 is out of range and leaves the list unchanged.
        draft.removeStop(5)
        assertEquals(2, draft.state.value.stops.size)
        draft.removeStop(0)
        assertEquals(listOf("Parada 2"), draft.state.value.stops.map { it.address })
        draft.clearDestination()
        assertNull(draft.state.value.destination)
        assertTrue(draft.state.value.stops.isEmpty())

        draft.set(PointField.ORIGIN, larcomar, imprecise = true)
        draft.set(PointField.DESTINATION, larcomar)
        draft.setParcel(ParcelBody("Rosa", "912345678", "Libros", "small"))
        // Setting a parcel clears the destination, while the origin and its imprecise flag stay.
        assertNull(draft.state.value.destination)
        draft.clearParcel()
        assertNull(draft.state.value.parcel)
        assertEquals(larcomar, draft.state.value.origin)
        assertTrue(draft.state.value.originImprecise)
    }

    @Test fun labelsShownOnTheRide() {
        // A non-breaking space separates the symbol from the two-decimal amount.
        assertEquals("S/\u00A04.50", soles(4.5))
        assertEquals("350 m", distanceLabel(350))
        assertEquals("1.6 km", distanceLabel(1600))
        // Durations are in seconds, and 29 s still shows as 1 min; 4500 s is 75 min, shown as 1 h
        // 15 min.
        assertEquals("1 min", durationLabel(29))
        assertEquals("1 h 15 min", durationLabel(4500))
        // 00:35 UTC on the 10th shows as 7:35 PM on 9 July, five hours earlier, and the regex
        // accepts "jul" with or without a dot.
        assertTrue(dateTimeLabel("2026-07-10T00:35:00Z").matches(Regex("9 jul\\.?, 7:35 PM")))
        assertEquals("", dateTimeLabel(null))
        // firstNameOf trims and keeps the first word, and it falls back to the given default for
        // blank or null names.
        assertEquals("Ana", firstNameOf("  Ana María ", "tu conductor"))
        assertEquals("tu conductor", firstNameOf("   ", "tu conductor"))
        assertEquals("tu conductor", firstNameOf(null, "tu conductor"))
        // The offers countdown (issue 19): hours once a request expires an hour or more ahead.
        assertEquals("4:59", countdownLabel(299))
        assertEquals("1:00:00", countdownLabel(3600))
        assertEquals("40:45:49", countdownLabel(146_749))
    }
}
