/*
 * Runs a driver whose wallet stays below the minimum balance, against a backend started from a
 * copy of the stub data with the welcome bonus set to zero. The first test goes through the app's
 * UI. The offer sheet hides its accept buttons, and a recharge with an operation code that is
 * already registered is refused and then resent with a new code. The wallet and performance tabs
 * are then checked, and switching to passenger mode takes the driver offline and stops the
 * location service. The second test calls DriverHomeViewModel directly and moves the driver
 * through the three offer refusals in order: offline, online with no fresh position, then located
 * but short of balance.
 */
package pe.ixdetec.driver

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pe.ixdetec.Actor
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.LocationBody
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.util.dayMonthLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.driver.location.DriverLocationService
import pe.ixdetec.driver.ui.home.DriverHomeViewModel
import pe.ixdetec.newAccount
import stubs.backend.BackendStub

/** A stand-in without welcome bonus: newly approved drivers stay below the wallet's minimum. */
class DriverLowBalanceTest : AppTest() {
    companion object {
        /**
         * Runs once before the class's tests. It writes a temp copy of the stub data with the
         * bonus text replaced, closes the running backend and starts a BackendStub on the copy,
         * then sets rumbo.baseUrl to its address so the app talks to it. The replace matches only
         * the exact text "\"welcome_bonus\": 20.0". If the data file is formatted differently, the
         * copy keeps the bonus and the low-balance checks fail.
         */
        @BeforeClass @JvmStatic fun noWelcomeBonus() {
            val data = File.createTempFile("data", ".json").apply { deleteOnExit() }
            data.writeText(File("stubs/backend/data.json").readText().replace("\"welcome_bonus\": 20.0", "\"welcome_bonus\": 0.0"))
            backend.close()
            backend = BackendStub(data)
            System.setProperty("rumbo.baseUrl", backend.start())
        }
    }

    /**
     * Posts a ride request as the given passenger and blocks until the backend returns it. The
     * addresses and coordinates are fixed, so every call lands in the same feed.
     */
    private fun request(passenger: Actor): RideRequestDto = runBlocking {
        passenger.api.createRideRequest(RideRequestBody(1, null, 1, "Plaza Mayor de Lima", -12.0453, -77.0311,
            "Parque Kennedy", -12.1211, -77.0297))
    }

    @Test fun lowWalletBlocksOffersAndRechargeIsPendingThenPassengerModeGoesOffline() {
        val d = approvedDriver("Lucía Lara")
        // Token and driver mode go into the session before launch, so the app opens on the driver
        // home and not the passenger one.
        runBlocking { container.session.save(d.token); container.session.saveMode("driver") }
        // Fixes the device position the app reads. It is cleared in finally so that later tests
        // don't inherit it.
        System.setProperty("rumbo.location", "-12.0464,-77.0428")
        try {
            grantLocation()
            request(newAccount("Ana Pasajera"))
            // Launch waits for the low-balance banner, which shows because the balance starts at 0
            // without the bonus.
            val scenario = launch("Recarga tu cartera para aceptar viajes.")
            waitFor("Ana Pasajera")
            compose.onNodeWithText("Ver solicitud").performClick()
            waitFor("La comisión se descuenta de tu saldo")
            // With the balance too low, the sheet shows neither an "Aceptar por …" button nor the
            // "+2" price step.
            assertTrue(screenTexts().none { it.startsWith("Aceptar por") || it == "+2" })
            compose.onNodeWithText("Recargar saldo", substring = false).performClick()
            waitFor("Saldo disponible")
            compose.onNodeWithText(soles(10.0)).performClick()
            // A code another driver already reported is refused beside the send button (issue 17).
            runBlocking { approvedDriver("Otro Conductor", online = false).api.rechargeWallet(
                "10.00".toRequestBody(), "yape".toRequestBody(), "OP99999".toRequestBody()) }
            // The code typed here is the one just registered by the other driver, so the backend
            // must refuse it.
            compose.onNodeWithText("Código de operación").performTextInput("OP99999")
            compose.onNodeWithText("Enviar recarga").performScrollTo().performClick()
            waitFor("Ese número de operación ya fue registrado.")
            val send = compose.onNodeWithText("Enviar recarga").fetchSemanticsNode()
            // Asserts that the error's top sits at or below the send button's bottom edge, so the
            // message is drawn under the button and not above it.
            assertTrue(compose.onNodeWithText("Ese número de operación ya fue registrado.").fetchSemanticsNode()
                .positionInRoot.y >= send.positionInRoot.y + send.size.height)
            // Finds the field by the text it currently holds and swaps in a code that no one has
            // used.
            compose.onNode(hasText("OP99999")).performTextReplacement("OP12345")
            compose.onNodeWithText("Enviar recarga").performScrollTo().performClick()
            waitFor("Recargas en revisión")
            waitFor("${soles(10.0)} · Yape")
            snap(scenario, "driver-wallet")
            // Read back through the API: the balance is still exactly 0 and there is exactly one
            // recharge, still pending. single() throws if there are none or several.
            val wallet = runBlocking { d.api.driverWallet() }
            assertEquals(0.0, wallet.balance, 0.0)
            assertEquals("pending", wallet.pendingRecharges.single().status)

            compose.onNodeWithText("Desempeño").performClick()
            // Last day of the current month in the Lima zone; any day of a 30-day month gives the
            // 30th.
            val monthEnd = LocalDate.now(ZoneId.of("America/Lima")).let { it.withDayOfMonth(it.lengthOfMonth()) }
            waitFor("Hasta el ${dayMonthLabel(monthEnd.toString())}")
            waitFor("Bronce")
            snap(scenario, "driver-performance")

            // Leaving driver mode must both switch the driver offline on the backend and stop
            // DriverLocationService. The next two asserts check each of these.
            compose.onNodeWithText("Modo pasajero").performScrollTo().performClick()
            waitFor("¿A dónde vamos?")
            assertFalse(runBlocking { d.api.driverProfile() }.profile!!.isOnline)
            assertEquals(DriverLocationService::class.java.name,
                shadowOf(app as Application).nextStoppedService.component!!.className)
        } finally {
            // Runs even when an assertion fails, so the position never leaks into other tests.
            System.clearProperty("rumbo.location")
        }
    }

    /** The view model's answers to the offer refusals: driver_offline, location_stale, wallet_low_balance. */
    @Test fun homeViewModelShowsEachOfferRefusal() {
        // Created offline so that the first offer meets the driver_offline refusal.
        val d = approvedDriver("Mario Mesa", online = false)
        runBlocking { container.session.save(d.token) }
        val req = request(newAccount("Eva Pasajera"))
        val vm = DriverHomeViewModel(container.driver)
        // idle() pumps the main looper inside the wait, so the view model's profile load can
        // finish.
        compose.waitUntil(15_000) { idle(); vm.state.value.profile != null }
        // Sends an offer on the request and waits until no request is busy and an error is set,
        // then compares the exact message.
        fun offerAndWait(error: String) {
            vm.offer(req, null)
            compose.waitUntil(15_000) { idle(); vm.state.value.busyRequestId == null && vm.state.value.error != null }
            assertEquals(error, vm.state.value.error)
        }
        offerAndWait("Estás desconectado. Conéctate para ver solicitudes.")
        // While offline the feed is empty, even though a request exists.
        assertTrue(vm.state.value.requests.isEmpty())

        var online = false
        // The callback reports the new state, and the wait below only goes on once it reports
        // true.
        vm.setOnline(true) { online = it }
        compose.waitUntil(15_000) { idle(); online }
        // Online, but no position has been posted yet, so the offer is refused as location_stale.
        offerAndWait("Tu ubicación no se está actualizando. Revisa que el GPS esté encendido.")
        // The feed answers location_stale too: a GPS notice instead of the list.
        assertTrue(vm.state.value.waitingGps)

        // Posting a position through the API makes it fresh, so the remaining refusal is the
        // wallet minimum.
        runBlocking { d.api.updateLocation(LocationBody(-12.0464, -77.0428)) }
        offerAndWait("Tu saldo es menor a S/ 5.00. Recarga tu billetera para seguir ofertando.")
        // Unlike the offline case, the request now shows in the list even though the driver cannot
        // work.
        assertFalse(vm.state.value.canWork)
        assertFalse(vm.state.value.waitingGps)
        assertTrue(vm.state.value.requests.any { it.id == req.id })
    }
}
