package pe.ixdetec.ride

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.MessageBody
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.RatingBody
import pe.ixdetec.core.data.model.RegisterBody
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.realtime.RealtimeClient
import pe.ixdetec.newAccount

/** Issue 3: a whole trip through the app's own ApiClient/RumboApi and RealtimeClient against the stand-in. */
class ApiFlowTest : AppTest() {
    private fun trip(to: String, lat: Double, lng: Double, fare: Double? = null) =
        RideRequestBody(1, null, 1, "Plaza Mayor de Lima", -12.0453, -77.0311, to, lat, lng, offeredFare = fare)

    @Test fun aTripGoesFromQuoteToEarnings() = runBlocking {
        val api = container.api
        // The nanoTime suffix gives every run a new email address, so registration never collides
        // with an account made by an earlier test.
        val auth = api.register(RegisterBody("Lucía Flores", "lucia.${System.nanoTime()}@correo.pe", "912 345 678",
            "clave1234", true, "passenger", "test"))
        // Saving the token makes the container's later calls act as this passenger.
        container.session.save(auth.token)

        val near = api.quote(trip("Estadio Nacional", -12.0670, -77.0336))
        val far = api.quote(trip("Larcomar", -12.1318, -77.0303))
        // Larcomar lies farther from the same origin than the stadium (latitude -12.1318 against
        // -12.0670, from -12.0453), so both the distance and the reference fare must grow.
        assertTrue(far.distanceM > near.distanceM && far.referenceFare > near.referenceFare)
        // The request offers exactly the reference fare quoted for the far trip.
        val req = api.createRideRequest(trip("Larcomar", -12.1318, -77.0303, far.referenceFare))

        val driver = approvedDriver()
        assertTrue(driver.api.nearbyRequests().any { it.id == req.id })
        val offer = driver.api.makeOffer(req.id, OfferBody())
        // The passenger must see exactly one offer on the request, the driver's.
        assertEquals(listOf(offer.id), api.rideRequest(req.id).offers.map { it.id })
        val ride = api.acceptOffer(offer.id)
        assertEquals("driver_assigned", ride.status)

        // The socket: the app's client on the ride's channel hears the chat message.
        val rt = container.realtime
        val release = rt.subscribe("private-ride.${ride.id}")
        withTimeout(15_000) { rt.state.first { it == RealtimeClient.State.CONNECTED } }
        // UNDISPATCHED runs the collector at once, up to its first suspension, so it is already
        // listening before any message is sent. A normally dispatched start under runBlocking
        // would only run later and could miss an early event.
        val heard = async(start = CoroutineStart.UNDISPATCHED) {
            rt.events.first { it.channel == "private-ride.${ride.id}" && it.event == "ride.message" }
        }
        // The join follows the connection over HTTP: messages are sent until one is heard.
        withTimeout(15_000) {
            // Each round sends one message and waits up to 1 s for the event. A null from
            // withTimeoutOrNull means nothing was heard yet, so another message is sent, until the
            // outer 15 s limit fails the test.
            while (withTimeoutOrNull(1_000) { driver.api.sendMessage(ride.id, MessageBody("Llego en 5")); heard.await() } == null) Unit
        }
        // Releases the subscription taken above.
        release()

        walk(driver, ride.id, *TO_COMPLETED)
        assertEquals("completed", api.ride(ride.id).status)
        api.rateRide(ride.id, RatingBody(4))
        assertEquals(4, api.ride(ride.id).myRating)
        // The passenger's 4 stars show as 4.0 on the driver's view of the same ride.
        assertEquals(4.0, driver.api.ride(ride.id).driver.rating, 0.0)

        val e = driver.api.earnings().today
        assertEquals(1, e.trips)
        assertEquals(ride.agreedFare, e.gross, 0.001)
        // The commission is 10 % of the fare, rounded to cents. For example, a fare of 12.34 gives
        // round(123.4) = 123, which is 1.23.
        assertEquals(Math.round(ride.agreedFare * 10) / 100.0, e.commission, 0.001)
        // The driver's ride history holds only this ride.
        assertEquals(listOf(ride.id), driver.api.rides("driver").data.map { it.id })
    }

    /** A reconnect whose config fetch fails too schedules the next one, so the socket opens once the config comes. */
    @Test fun realtimeRetriesUntilTheConfigComes() = runBlocking {
        val me = newAccount()
        container.session.save(me.token)
        val fetches = AtomicInteger()
        val rt = RealtimeClient(container.client.http, System.getProperty("rumbo.baseUrl"),
            { if (fetches.incrementAndGet() <= 2) error("sin red") else container.api }, { container.session.currentToken() })
        val release = rt.subscribe("private-user.${me.user.id}")
        withTimeout(15_000) { rt.state.first { it == RealtimeClient.State.CONNECTED } }
        // Reaching CONNECTED within 15 s is the whole check; release then drops the subscription.
        release()
    }
}
