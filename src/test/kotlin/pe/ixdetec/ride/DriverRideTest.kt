package pe.ixdetec.ride

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import pe.ixdetec.Actor
import pe.ixdetec.AppTest
import pe.ixdetec.actorApi
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.LoginBody
import pe.ixdetec.core.data.model.MessageBody
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.ParcelBody
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.data.model.StatusBody
import pe.ixdetec.core.util.soles
import pe.ixdetec.newAccount

/** A passenger's request from Plaza Mayor to Parque Kennedy, offered on by [driver] and accepted. */
internal fun acceptedRide(driver: Actor, name: String = "Ana Ruiz", parcel: Boolean = false,
                          scheduledAt: String? = null): Pair<Actor, RideDto> = runBlocking {
    // Every call makes a new passenger, so several accepted rides for one driver come from
    // different people.
    val p = newAccount(name)
    // A parcel ride sets kind "parcel" and carries a ParcelBody; scheduledAt passes through
    // unchanged, so reservations can be created the same way.
    val req = p.api.createRideRequest(RideRequestBody(1, null, 1, "Plaza Mayor de Lima", -12.0453, -77.0311,
        "Parque Kennedy", -12.1211, -77.0297, scheduledAt = scheduledAt, kind = if (parcel) "parcel" else null,
        parcel = if (parcel) ParcelBody("Rosa Díaz", "987654321", "Documentos", "small") else null))
    // The driver offers with an empty OfferBody, and the passenger accepts it immediately.
    p to p.api.acceptOffer(driver.api.makeOffer(req.id, OfferBody()).id)
}

/** The driver walks [steps] of the ride through the stand-in. */
internal fun walk(driver: Actor, rideId: Long, vararg steps: String) = runBlocking {
    // Steps go out in the given order, each awaited before the next, so the server sees them as
    // successive transitions.
    steps.forEach { driver.api.updateRideStatus(rideId, StatusBody(it)) }
}

/**
 * The forward statuses from driver_assigned to completed. The first test uses the index of each
 * status to match the UI button clicked at the same step.
 */
internal val TO_COMPLETED = arrayOf("driver_en_route", "driver_arrived", "in_progress", "completed")

/** Issue 11: the driver's jobs on a ride, from the app's screens in driver mode. */
// Not wider than the framework's dialog width (320dp): wider, a dialog holding a text field never gets idle
// under Robolectric (see requests/lead.md); drop this once AppTest handles it.
@Config(qualifiers = "w320dp-h800dp")
class DriverRideTest : AppTest() {
    // The token and "driver" mode are saved before launch, so the app starts signed in and in
    // driver mode.
    private fun launchAs(driver: Actor, text: String) = run {
        runBlocking { container.session.save(driver.token); container.session.saveMode("driver") }
        launch(text)
    }

    /** Clicks [text] once it shows enabled; [scroll] for the screens' scrolling sheets (not dialogs). */
    private fun click(text: String, substring: Boolean = false, scroll: Boolean = true) {
        // The node must carry the text and also be enabled. A button that is shown but disabled,
        // for example while a request runs, is not clicked.
        val node = hasText(text, substring) and isEnabled()
        // First wait for the text to appear at all, then up to 15 s more for an enabled match.
        waitFor(text, substring)
        compose.waitUntil(15_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        // Only sheets are scrolled; dialog buttons are clicked where they stand.
        compose.onNode(node).apply { if (scroll) performScrollTo() }.performClick()
    }

    // Reads the ride through the passenger's API, independent of what the driver's screen shows.
    private fun passengerSees(p: Actor, id: Long) = runBlocking { p.api.ride(id) }

    @Test fun walksTheRideThenConfirmsCashAndRatesThePassenger() {
        val driver = approvedDriver()
        val (p, ride) = acceptedRide(driver)
        val scenario = launchAs(driver, "¡Aceptado! Ve por Ana")
        // zipWithNext pairs each button with the one that should replace it, giving three pairs,
        // so i runs 0 to 2. TO_COMPLETED[i] is the status the click should have produced, for
        // example i = 0 gives driver_en_route. "Finalizar viaje" is clicked separately below
        // because it opens a confirmation dialog.
        listOf("Voy en camino", "Llegué al punto de recogida", "Iniciar viaje", "Finalizar viaje")
            .zipWithNext().forEachIndexed { i, (step, next) ->
                click(step)
                // A refresh sent before the step can answer after it; the ride screen's next poll (4 s) mends it.
                waitFor(next, pollMs = 4000)
                assertEquals(TO_COMPLETED[i], passengerSees(p, ride.id).status)
            }
        click("Finalizar viaje")
        // The confirmation button lives in a dialog, so it is not scrolled.
        click("Sí, terminar", scroll = false)
        // The cash to collect is the ride's amountToPay, formatted with soles.
        waitFor("Cobra ${soles(ride.amountToPay)}")
        assertEquals("completed", passengerSees(p, ride.id).status)
        snap(scenario, "driver-ride-finished")

        click("Confirmar que recibí el pago")
        waitFor("Pago confirmado ✓")
        assertEquals("confirmed", passengerSees(p, ride.id).payment?.status)
        // The fourth star is found by its content description, "4 de 5".
        compose.onNodeWithContentDescription("4 de 5").performScrollTo().performClick()
        click("Enviar calificación")
        waitFor("Calificaste al pasajero")
        // This passenger's only rating is the driver's 4 stars, so the average is exactly 4.0.
        assertEquals(4.0, passengerSees(p, ride.id).passenger.rating)
        click("Buscar más viajes")
        waitFor("Interprovincial")
    }

    @Test fun cancelsARideWithAReason() {
        val driver = approvedDriver()
        val (p, ride) = acceptedRide(driver)
        launchAs(driver, "Cancelar viaje")
        click("Cancelar viaje")
        // The reason and confirmation buttons belong to the cancellation dialog.
        click("La otra persona no llegó", scroll = false)
        click("Confirmar cancelación", scroll = false)
        waitFor("Viaje cancelado", pollMs = 4000)
        // The ended screen names who cancelled and the reason chosen.
        waitFor("Cancelado por el conductor · La otra persona no llegó")
        assertEquals("cancelled", passengerSees(p, ride.id).status)
    }

    @Test fun deliversAParcelAfterAWrongCodeWithAPhoto() {
        val driver = approvedDriver()
        val (p, ride) = acceptedRide(driver, parcel = true)
        // The ride is taken to in_progress on the server, so the app opens on the delivery step.
        walk(driver, ride.id, "driver_en_route", "driver_arrived", "in_progress")
        val scenario = launchAs(driver, "Entregar encomienda")
        click("Entregar encomienda")
        click("Tomar foto de entrega (obligatoria)", scroll = false)
        // The camera: an image written to the file it was given, then RESULT_OK.
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            val uri = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            a.contentResolver.openOutputStream(uri)!!.use {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
            }
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent())
        }
        waitFor("Foto lista")
        // A retake given up keeps the photo taken.
        click("Repetir", scroll = false)
        scenario.onActivity { a ->
            val started = shadowOf(a).nextStartedActivityForResult
            // RESULT_CANCELED on the retake; "Foto lista" must still show afterwards.
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_CANCELED, Intent())
        }
        waitFor("Foto lista")
        val code = ride.parcel!!.deliveryCode!!
        // The wrong code is the real one plus one, wrapped to four digits. For example, "0417"
        // becomes "0418", and "9999" becomes 10000 % 10000 = 0, or "0000".
        compose.onNode(hasSetTextAction()).performTextInput("%04d".format((code.toInt() + 1) % 10_000))
        click("Confirmar entrega", scroll = false)
        // One wrong try leaves 2 attempts; DriverRulesTest sees the ride start with 3.
        waitFor("Intentos disponibles: 2")
        waitFor("Código incorrecto. Te quedan 2 intentos.")
        // Replacement rather than input, so the wrong digits typed before are cleared first.
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        click("Confirmar entrega", scroll = false)
        // A poll sent before the delivery can answer after it; the ride screen's next poll (4 s) mends it.
        waitFor("Encomienda entregada", pollMs = 4000)
        val seen = passengerSees(p, ride.id)
        assertEquals("completed", seen.status)
        // The passenger's view confirms the photo was stored with the delivery.
        assertTrue(seen.parcel!!.hasDeliveryPhoto)
    }

    @Test fun chatShowsWhatThePassengerWrites() {
        val driver = approvedDriver()
        val (p, ride) = acceptedRide(driver)
        launchAs(driver, "¡Aceptado!")
        click("Chat")
        waitFor("Chat con el pasajero")
        // The passenger writes after the chat is open, so the text can only arrive through the
        // screen's refresh.
        runBlocking { p.api.sendMessage(ride.id, MessageBody("Estoy en la puerta azul")) }
        waitFor("Estoy en la puerta azul", pollMs = 2500)
    }

    @Test fun reservationStartsOnlyFromTwoHoursBeforeDeparture() {
        val driver = approvedDriver()
        // Three hours ahead lies outside the two-hour window.
        acceptedRide(driver, "Luis Paz", scheduledAt = OffsetDateTime.now().plusHours(3).toString())
        // 110 minutes ahead lies inside it, so this reservation can start.
        acceptedRide(driver, "Eva Soto", scheduledAt = OffsetDateTime.now().plusMinutes(110).toString())
        launchAs(driver, "Interprovincial")
        click("Interprovincial")
        click("Luis Paz", substring = true)
        waitFor("Podrás iniciar el recojo 2 horas antes de la salida.")
        // Luis's reservation offers no start button yet.
        assertTrue(compose.onAllNodesWithText("Voy en camino").fetchSemanticsNodes().isEmpty())
        click("Listo, volver a reservas")
        click("Eva Soto", substring = true)
        waitFor("Voy en camino")
        // Eva's reservation shows no waiting notice.
        assertFalse(screenTexts().any { it.startsWith("Podrás iniciar") })
    }

    @Test fun offersOnAnIntercityRequestAndWithdraws() {
        val driver = approvedDriver(categoryId = 3)
        val p = newAccount("Marta Quispe")
        val req = runBlocking {
            p.api.createRideRequest(RideRequestBody(1, 2, 3, "Terminal Plaza Norte", -12.0070, -77.0590,
                "Plaza de Armas de Arequipa", -16.3989, -71.5369, serviceType = "intercity"))
        }
        launchAs(driver, "Interprovincial")
        click("Interprovincial")
        // The button offers exactly the fare the passenger proposed.
        click("Aceptar por ${soles(req.offeredFare)}")
        waitFor("Ofertaste ${soles(req.offeredFare)} · esperando al pasajero")
        // The offer reaches the server as the request's one pending offer.
        assertEquals(listOf("pending"), runBlocking { p.api.rideRequest(req.id) }.offers.map { it.status })
        click("Retirar oferta")
        waitFor("Aceptar por ${soles(req.offeredFare)}")
        // Withdrawing leaves no pending offer, and the accept button comes back.
        assertEquals(0, runBlocking { p.api.rideRequest(req.id) }.pendingOffers)
    }

    @Test fun earningsCountTheFinishedRidesLessCommission() {
        val driver = approvedDriver()
        // Two rides are accepted and walked to completed; their agreed fares are collected in
        // order.
        val fares = List(2) { acceptedRide(driver).second.also { walk(driver, it.id, *TO_COMPLETED) }.agreedFare }
        // The commission is rounded to cents per ride before summing, the same way the screen's
        // total is expected to be built.
        val commission = fares.sumOf { Math.round(it * 10) / 100.0 }
        launchAs(driver, "Ganancias")
        click("Ganancias")
        waitFor("2 viajes")
        // Gross is the plain sum of both fares, and net is gross less the rounded commission.
        waitFor(soles(fares.sum()))
        waitFor("- ${soles(commission)}")
        waitFor(soles(fares.sum() - commission))
        waitFor("Comisión por viaje")
        // The history loads after the summary.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Plaza Mayor de Lima → Parque Kennedy").fetchSemanticsNodes().size == 2 }
    }

    @Test fun signsOutFromTheAccountScreenAndIsOffline() {
        val driver = approvedDriver()
        launchAs(driver, "Mi cuenta")
        click("Mi cuenta")
        waitFor("Documentos: 6 aprobados de 6")
        click("Cerrar sesión")
        waitFor("¿Cerrar sesión?")
        // With the dialog open, two nodes read "Cerrar sesión"; onLast picks the later one in the
        // tree, the dialog's confirmation.
        compose.onAllNodesWithText("Cerrar sesión").onLast().performClick()
        waitFor("Ingresar")
        assertNull(container.session.currentToken())
        // A separate client with no token logs in again, to read the server's view of the driver.
        val again = runBlocking { actorApi(null).login(LoginBody(driver.user.email!!, "clave1234", "driver", "test")) }
        // Signing out must also have left the driver offline on the server.
        assertFalse(runBlocking { actorApi(again.token).driverProfile() }.profile!!.isOnline)
    }
}
