/*
 * Drives the driver side through the app. A passenger account goes from the menu through
 * registration, form validation and six document uploads to the approved driver home. An approved
 * driver goes online, the location service is run by hand, and the driver sees a passenger's
 * request and wins it with a counter-offer. The position comes from the "rumbo.location" property,
 * which is cleared after each test, and server state is set and checked through each account's API
 * client.
 */
package pe.ixdetec.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.util.soles
import pe.ixdetec.driver.location.DriverLocationService
import pe.ixdetec.newAccount

/** Issue 10: a passenger becomes a driver, goes online and wins a ride with a counter-offer. */
class DriverFlowTest : AppTest() {
    /**
     * The property is process-wide, so clearing it keeps this position out of later tests.
     */
    @After fun clearLocation() { System.clearProperty("rumbo.location") }

    @Test fun conducirLeadsThroughRegistrationAndDocumentsToHome() {
        val me = newAccount("Rosa Ruiz")
        runBlocking { container.session.save(me.token) }
        System.setProperty("rumbo.location", "-12.0464,-77.0428")
        grantLocation()
        val scenario = launch("¿A dónde vamos?")
        compose.onNodeWithContentDescription("Menú").performClick()
        compose.onNodeWithText("Conducir").performClick()
        waitFor("Empezar registro")
        compose.onNodeWithText("Empezar registro").performScrollTo().performClick()
        // The city comes from the set position (Lima's centre).
        waitFor("Trabajarás en Lima")
        compose.onNodeWithText("Auto").performClick()
        // The DNI has seven digits, so the first submit must fail validation and create no
        // profile.
        mapOf("DNI" to "4567891", "Número de licencia" to "Q45678912", "Vencimiento de licencia" to "31/12/2030",
            "Placa" to "ABC-123", "Marca" to "Toyota", "Modelo" to "Yaris", "Año" to "2019", "Color" to "Blanco",
        ).forEach { (label, value) -> compose.onNodeWithText(label).performTextInput(value) }
        compose.onNodeWithText("Enviar datos").performScrollTo().performClick()
        waitFor("El DNI debe tener 8 dígitos.")
        assertEquals(null, runBlocking { me.api.driverProfile() }.profile)
        // The typed "2" is appended, which makes "45678912", eight digits.
        compose.onNodeWithText("DNI").performTextInput("2")
        compose.onNodeWithText("Enviar datos").performScrollTo().performClick()
        waitFor("Sube las fotos y espera la revisión")

        // Each required document is picked from the gallery; the picker's answer is a JPEG file.
        val photo = File(app.cacheDir, "doc.jpg").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Each pass waits until the "Falta subir" count equals the documents left, then clicks the
        // next gallery button: index 0 when 6 are left, index 5 when 1 is left.
        for (left in 6 downTo 1) {
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Falta subir").fetchSemanticsNodes().size == left }
            compose.onAllNodesWithText("Elegir de galería")[6 - left].performScrollTo().performClick()
            scenario.onActivity { a ->
                val picker = shadowOf(a).nextStartedActivityForResult
                assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
                shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            }
        }
        // Approved once every document is in: the driver's home.
        waitFor("Conéctate para recibir solicitudes")
        assertEquals("approved", runBlocking { me.api.driverProfile() }.profile!!.status)
        snap(scenario, "driver-home")
    }

    @Test fun onlineDriverSharesLocationSeesRequestAndWinsItWithCounterOffer() {
        // online = false, so the switch starts off and the test turns it on.
        val d = approvedDriver("Diego Díaz", online = false)
        // The saved driver mode makes the app open on the driver home.
        runBlocking { container.session.save(d.token); container.session.saveMode("driver") }
        System.setProperty("rumbo.location", "-12.0464,-77.0428")
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val scenario = launch("Conéctate para recibir solicitudes")
        // The online switch is the only toggle on screen.
        compose.onNode(isToggleable()).performClick()
        // The home polls every 4 s; a profile load answering after the switch is mended by the poll's profile reload.
        waitFor("Recibiendo solicitudes cerca de ti", pollMs = 4000)
        assertEquals(true, runBlocking { d.api.driverProfile() }.profile!!.isOnline)

        // The app started the location service; run it as Android would.
        val started = shadowOf(app).nextStartedService
        assertEquals(DriverLocationService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DriverLocationService::class.java, started).create().startCommand(0, 1)
        idle()
        val passenger = newAccount("Ana Pasajera")
        // A car must appear at exactly the set coordinates in the passenger's nearby search, which
        // shows that the service posted the position.
        compose.waitUntil(15_000) {
            runBlocking { passenger.api.nearbyCars(-12.05, -77.04) }.data.any { it.lat == -12.0464 && it.lng == -77.0428 }
        }

        val req = runBlocking {
            passenger.api.createRideRequest(RideRequestBody(1, null, 1, "Plaza Mayor de Lima", -12.0453, -77.0311,
                "Parque Kennedy", -12.1211, -77.0297, paymentMethod = "yape"))
        }
        waitFor("Ana Pasajera", pollMs = 4000)
        compose.onNodeWithText("Ver solicitud").performClick()
        waitFor("Solicitud de viaje")
        // The unmerged tree is searched because "+2" sits inside a merged button node.
        compose.onNode(hasText("+2"), useUnmergedTree = true).performClick()
        // Yape isn't accepted yet: the driver confirms it first, then the offer goes.
        waitFor("¿Aceptas pagos por el viaje mediante Yape?")
        compose.onNodeWithText("Aceptar").performClick()
        // soles formats the price the same way the screen does.
        waitFor("Ofertaste ${soles(req.offeredFare + 2)}")
        val offer = runBlocking { passenger.api.rideRequest(req.id) }.offers.single()
        assertEquals(req.offeredFare + 2, offer.price, 0.001)
        assertEquals(true, offer.isCounterOffer)
        // Confirming Yape also stores it as accepted in the driver's payment preferences.
        assertEquals(true, container.driver.paymentPrefs.isAccepted("yape"))

        runBlocking { passenger.api.acceptOffer(offer.id) }
        waitFor("¡Aceptado! Ve por Ana", pollMs = 4000)
        waitFor(soles(req.offeredFare + 2))
        snap(scenario, "driver-ride")
        // The service built by hand is destroyed so it stops before the test ends.
        service.destroy()
    }
}
