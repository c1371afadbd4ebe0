/*
 * Drives a signed-in passenger's city ride through the real screens: each test launches the app,
 * waits for on-screen text, clicks or types, and then checks the outcome back through the
 * account's API client. signIn saves a new account's token into the container's session before any
 * launch, so every screen opens signed in. The position comes from the "rumbo.location" system
 * property, and the property is cleared after each test. request() and ride() build an open
 * request or an accepted ride from the API side, so a test can start partway through the flow.
 */
package pe.ixdetec.city

import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import pe.ixdetec.Actor
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.MessageBody
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.data.model.StatusBody
import pe.ixdetec.newAccount

/**
 * Screen qualifier for the tests that type into dialog text fields; the comment on
 * favouriteStopAndPromoCode says why they need a width under 360dp.
 */
private const val NARROW = "w320dp-h800dp"

/** A signed-in passenger's city ride (issue 7) and the ride's chat (issue 5), from the app's screens. */
class CityRideTest : AppTest() {
    /**
     * Replaced before every test by signIn, so request() and ride() work only once setup has run.
     */
    private lateinit var me: Actor

    @Before fun signIn() {
        me = newAccount("Paula Pasajera")
        // Blocks until the token is stored, so the activity launched next finds a signed-in
        // session.
        runBlocking { container.session.save(me.token) }
    }

    /**
     * The property is process-wide, so without this one test's position would carry into the next.
     */
    @After fun clearLocation() { System.clearProperty("rumbo.location") }

    /**
     * Call before launch: tests that wait for "Ubicación actual" need both the fixed position and
     * the location permission at start.
     */
    private fun here() {
        System.setProperty("rumbo.location", "-12.0464,-77.0428")
        grantLocation()
    }

    /**
     * Substring matching lets a short label such as "Moto" hit a longer node text, but the click
     * fails if more than one node matches.
     */
    private fun click(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    /**
     * Types into the only editable field on screen, waits until a result containing address
     * appears, then picks it; the query must produce that address.
     */
    private fun searchAndPick(query: String, address: String) {
        compose.onNode(hasSetTextAction()).performTextInput(query)
        waitFor(address)
        click(address)
    }

    /** An open request from the Plaza Mayor to Larcomar, published through the stand-in. */
    private fun request(): RideRequestDto = runBlocking {
        // Positional order is origin name, lat, lng, then destination name, lat, lng; callers read
        // the fare back from the returned offeredFare instead of assuming a value.
        me.api.createRideRequest(RideRequestBody(1, null, 1, "Plaza Mayor de Lima", -12.0453, -77.0311,
            "Larcomar", -12.1318, -77.0303))
    }

    /** A ride accepted through the stand-in: the driver's offer at the fare. */
    private fun ride(): Pair<Actor, Long> {
        val r = request()
        val driver = approvedDriver("Carlos Conductor")
        // The driver's offer uses OfferBody's defaults and the passenger accepts it by id; the
        // driver is returned with the ride id so tests can send statuses and messages as the
        // driver.
        return driver to runBlocking { me.api.acceptOffer(driver.api.makeOffer(r.id, OfferBody()).id).id }
    }

    /**
     * first() throws when the line is absent, so callers wait for "Tarifa de referencia" before
     * reading it.
     */
    private fun referenceText() = screenTexts().first { it.startsWith("Tarifa de referencia") }

    /**
     * Switching to Moto must re-quote, one tap on "Subir S/ 0.50" must add 0.50 to the moto fare,
     * and the published request must carry category "moto" and that fare.
     */
    @Test fun searchQuoteTwoCategoriesAndPublishWithFare() {
        here()
        val s = launch("Ubicación actual")
        snap(s, "city-home")
        click("¿A dónde vamos?")
        searchAndPick("larco", "Malecón de la Reserva 610")
        waitFor("Tarifa de referencia")
        waitFor("Tu primer viaje tiene 10 % de descuento")
        val auto = referenceText()
        click("Moto")
        // The category switch re-quotes asynchronously, and a change in the fare line is the only
        // sign that the moto quote has arrived.
        compose.waitUntil(15_000) { referenceText() != auto }
        val moto = referenceText()
        compose.onNodeWithContentDescription("Subir S/ 0.50").performClick()
        snap(s, "city-confirm")
        click("Buscar conductor")
        waitFor("Buscando conductores")
        val sent = runBlocking { me.api.currentState().rideRequest!! }
        assertEquals("moto", sent.vehicleCategory?.code)
        // The fare text after "S/" is trimmed and parsed: "S/ 8.20" gives 8.2, and one step up
        // makes an expected offeredFare of 8.7.
        assertEquals(moto.substringAfter("S/").trim().toDouble() + 0.5, sent.offeredFare, 0.001)
        assertNotEquals(auto, moto)
    }

    /**
     * A destination outside the city must produce the intercity hint and no quote.
     */
    @Test fun destinationOutsideTheCityPointsToIntercity() {
        here()
        launch("Ubicación actual")
        click("¿A dónde vamos?")
        searchAndPick("Huacachina", "Balneario de Huacachina")
        waitFor("El destino queda fuera de Lima. Para viajar a otra ciudad usa «A otra ciudad».")
        assertTrue(screenTexts().none { it.startsWith("Tarifa de referencia") })
    }

    /**
     * The first permission prompt is refused, the typed-address fallback messages are checked, and
     * then permission plus a geocoder answer let the locate button fill the pickup.
     */
    @Test fun locateAsksForPermissionThenFillsPickupFromGeocoder() {
        System.setProperty("rumbo.location", "-12.0464,-77.0428")
        val s = launch("Elige el punto de recogida")
        // Reports the activity's last permission request as refused for every permission it asked
        // for, the way the system does when the user says no.
        s.onActivity { a ->
            val asked = shadowOf(a).lastRequestedPermission
            @Suppress("DEPRECATION")
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        waitFor("Sin permiso de ubicación. Puedes escribir la dirección de recogida.")
        compose.onNodeWithContentDescription("Mi ubicación").performClick()
        waitFor("Activa el permiso de ubicación o escribe tu dirección.")

        // Permission is granted and the reverse-geocoder answer is set before the second tap, so
        // that tap reads the position and resolves it to this address.
        grantLocation()
        geocoder().fromLocation = listOf(Address(Locale("es", "PE")).apply {
            setAddressLine(0, "Av. Abancay 123, Lima, Perú"); latitude = -12.0464; longitude = -77.0428
        })
        compose.onNodeWithContentDescription("Mi ubicación").performClick()
        waitFor("Av. Abancay 123, Lima")
        // The geocoder line "Av. Abancay 123, Lima, Perú" is kept in the shared trip draft as "Av.
        // Abancay 123, Lima", without the trailing country.
        assertEquals("Av. Abancay 123, Lima", container.tripDraft.state.value.origin?.address)
    }

    /** Text fields in dialogs never get idle under Robolectric from 360dp wide (requests/lead.md). */
    @Test @Config(qualifiers = NARROW) fun favouriteStopAndPromoCode() {
        // Saves a search result as a "Casa" favourite, adds and removes a stop on the confirm
        // screen, and applies a promo code that the published request must carry.
        here()
        launch("Ubicación actual")
        click("¿A dónde vamos?")
        compose.onNode(hasSetTextAction()).performTextInput("Kennedy")
        waitFor("Av. José Larco")
        compose.onNodeWithContentDescription("Guardar como favorito").performClick()
        click("Casa")
        compose.onNodeWithText("Guardar").performClick()
        waitFor("Guardado en tus direcciones.")
        // single() also asserts that exactly one address was saved; the label "Casa" must be
        // stored with type "home".
        val saved = runBlocking { me.api.addresses() }.single()
        assertEquals("Casa" to "home", saved.label to saved.type)

        click("Av. José Larco")
        waitFor("Tarifa de referencia")
        click("Agregar parada")
        searchAndPick("Estadio", "Av. José Díaz")
        waitFor("Parada 1: Av. José Díaz s/n, Lima")
        waitFor("Agregar otra parada")
        compose.onNodeWithText("Quitar").performClick()
        // An exact match is needed because "Agregar otra parada", shown while a stop exists,
        // contains this text; its return means the stop list is empty again.
        waitFor("Agregar parada", substring = false)
        assertTrue(screenTexts().none { it.startsWith("Parada 1") })

        // The promo field is found by its label and scrolled into view; the code is typed in lower
        // case and must come back upper case in the coupon line and on the request.
        compose.onNode(hasSetTextAction() and hasText("Código promocional")).performScrollTo().performTextInput("rumbo5")
        compose.onNodeWithText("Aplicar").performClick()
        waitFor("Cupón RUMBO5")
        click("Buscar conductor")
        waitFor("Buscando conductores")
        assertEquals("RUMBO5", runBlocking { me.api.currentState().rideRequest!!.promotion?.code })
    }

    /**
     * One driver offers at the request's fare and another offers 2 more as a counter-offer.
     * Rejecting the first must remove it on screen and mark it rejected on the server, and
     * accepting the second must make its price the agreed fare.
     */
    @Test fun offersRejectOneAcceptAnother() {
        val r = request()
        val s = launch("Buscando conductores")
        val ana = approvedDriver("Ana Ruiz")
        val beto = approvedDriver("Beto Díaz")
        runBlocking {
            ana.api.makeOffer(r.id, OfferBody())
            beto.api.makeOffer(r.id, OfferBody(r.offeredFare + 2))
        }
        waitFor("2 ofertas", pollMs = 3000)
        waitFor("Contraoferta")
        snap(s, "city-offers")
        // Index 0 is the first offer listed; the checks that follow expect it to belong to the
        // driver who offered at the plain fare.
        compose.onAllNodesWithText("Rechazar")[0].performClick()
        waitFor("1 oferta", substring = false)
        assertTrue(screenTexts().none { it == "Ana Ruiz" })
        // The rejection is read from that driver's view of nearby requests, where the request's
        // only remaining offer is theirs.
        assertEquals("rejected", runBlocking { ana.api.nearbyRequests() }.first { it.id == r.id }.offers.single().status)
        // The offer buttons are off while the rejection is still being sent.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Aceptar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Aceptar").performClick()
        waitFor("Beto Díaz aceptó tu viaje")
        // The agreed fare is the counter price: a request at 10.00 ends at 12.00.
        assertEquals(r.offeredFare + 2, runBlocking { me.api.currentState().ride!!.agreedFare }, 0.001)
    }

    /**
     * Cancelling from the search screen must return home, show a toast and leave the request
     * "cancelled" on the server.
     */
    @Test fun cancelSearch() {
        val r = request()
        launch("Buscando conductores")
        click("Cancelar búsqueda")
        click("Sí, cancelar")
        waitFor("¿A dónde vamos?")
        assertEquals("Cancelaste la búsqueda.", ShadowToast.getTextOfLatestToast())
        assertEquals("cancelled", runBlocking { me.api.rideRequest(r.id).status })
    }

    @Test fun minimisedSearchJumpsToRideOnAutoAccept() {
        val r = request()
        val s = launch("A Larcomar")   // the request has loaded, with its auto-accept switch
        // The auto-accept switch is the only toggle on screen, and it is saved asynchronously; the
        // server is polled so that the back press comes only after the save.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(15_000) { idle(); runBlocking { me.api.rideRequest(r.id).autoAccept } }
        // Back leaves the search screen while the request stays open, and the home shows the
        // pending price.
        s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitFor("Tu precio")
        waitFor("¿A dónde vamos?")
        val driver = approvedDriver("Carlos Conductor")
        // With auto-accept on, this first offer is taken without any passenger action, and the app
        // must jump from home to the accepted ride.
        runBlocking { driver.api.makeOffer(r.id, OfferBody()) }
        waitFor("Carlos Conductor aceptó tu viaje", pollMs = 3000)
    }

    /**
     * Takes a ride through the driver's statuses to completion, then rates it, shares the receipt
     * and reports a problem, all on a narrow screen.
     */
    @Test @Config(qualifiers = NARROW) fun followRideToCompletedRateShareAndReport() {
        val (driver, rideId) = ride()
        val s = launch("Carlos Conductor aceptó tu viaje")
        // Each status is sent only after the previous one has shown, following the ride's order up
        // to "completed", which opens the rating.
        listOf("driver_en_route" to "Tu conductor va en camino", "driver_arrived" to "Tu conductor llegó",
            "in_progress" to "En viaje a tu destino", "completed" to "¿Cómo estuvo tu viaje?").forEach { (step, shown) ->
            runBlocking { driver.api.updateRideStatus(rideId, StatusBody(step)) }
            waitFor(shown, pollMs = 3000)
        }
        // "4 de 5" is the fourth star's content description, so the rating sent is 4.
        compose.onNodeWithContentDescription("4 de 5").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Comentario (opcional)")).performTextInput("Muy amable")
        compose.onNodeWithText("Enviar calificación").performScrollTo().performClick()
        waitFor("¡Gracias por tu calificación!")
        waitFor("Tu calificación")
        snap(s, "city-summary")
        // The app's RideDto has no field for the comment: the ride is read raw, as the passenger.
        val kept = OkHttpClient().newCall(Request.Builder().url(System.getProperty("rumbo.baseUrl") + "rides/$rideId")
            .header("Authorization", "Bearer ${me.token}").build()).execute().use { it.body!!.string() }
        // Both fields are matched as raw JSON text, so the check depends on the server's
        // snake_case keys and compact output without spaces.
        assertTrue(kept, kept.contains("\"my_rating\":4") && kept.contains("\"my_rating_comment\":\"Muy amable\""))

        compose.onNodeWithText("Compartir recibo").performScrollTo().performClick()
        // Sharing starts a chooser, and the receipt text travels in the intent that the chooser
        // wraps.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val receipt = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(receipt, receipt.contains("Comprobante de viaje #$rideId") && receipt.contains("Hasta: Larcomar"))

        compose.onNodeWithText("Reportar un problema").performScrollTo().performClick()
        // The report field is matched by a substring of its label, so a longer hint still matches.
        compose.onNode(hasSetTextAction() and hasText("Describe qué pasó", substring = true))
            .performTextInput("El conductor tomó una ruta más larga")
        compose.onNodeWithText("Enviar").performClick()
        waitFor("Recibimos tu mensaje")
    }

    /**
     * A driver's message must raise a notice and an unread badge on the ride screen, and the
     * passenger's reply must reach the driver under the passenger's name.
     */
    @Test fun chatBetweenPassengerAndDriver() {
        val (driver, rideId) = ride()
        val s = launch("Carlos Conductor aceptó tu viaje")
        runBlocking { driver.api.sendMessage(rideId, MessageBody("Estoy en el portón verde")) }
        // The notice names the sender by first name only.
        waitFor("Nuevo mensaje de Carlos", pollMs = 3000)
        waitFor("Estoy en el portón verde")
        waitFor("1", substring = false) // the unread badge
        snap(s, "city-ride")
        // Opening the notice shows the chat with the earlier message.
        click("Nuevo mensaje de Carlos")
        waitFor("Coordina el punto de encuentro")
        waitFor("Estoy en el portón verde")
        compose.onNode(hasSetTextAction()).performTextInput("Ya salgo")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // The reply is checked from the driver's side, where it must not be marked as mine; idle()
        // lets pending app work run between polls.
        compose.waitUntil(15_000) {
            idle()
            runBlocking { driver.api.messages(rideId) }.any { it.text == "Ya salgo" && !it.mine && it.senderName == "Paula Pasajera" }
        }
    }
}
