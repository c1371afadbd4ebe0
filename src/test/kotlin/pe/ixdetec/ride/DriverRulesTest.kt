/*
 * Checks the rules behind the driver's ride, chat and earnings screens directly on nextStep and
 * the view models, without composing any screen. acceptedRide and walk from DriverRideTest.kt
 * build the server state. The driver's token is saved to the session before view models are built
 * on container.driver. until() repeatedly runs the main looper and re-checks a state condition,
 * because replies come back on network threads. Each test that keeps a view model alive ends by
 * cancelling its viewModelScope, so no work outlives the test.
 */
package pe.ixdetec.ride

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.MessageBody
import pe.ixdetec.core.ui.chat.ChatViewModel
import pe.ixdetec.driver.ui.earnings.EarningsViewModel
import pe.ixdetec.driver.ui.ride.DriverRideViewModel
import pe.ixdetec.driver.ui.ride.nextStep
import pe.ixdetec.newAccount

/** The rules the driver's ride and earnings screens rest on. */
class DriverRulesTest : AppTest() {
    /** Runs the main looper until [done] holds (the network answers on its own threads). */
    private fun until(done: () -> Boolean) {
        // Every wait gets the same 15 s deadline.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // Past the deadline, check throws IllegalStateException with this message, failing the
            // test.
            check(System.currentTimeMillis() < end) { "condition not met in 15 s" }
            idle()
            // The short sleep leaves time for the network threads between looper runs.
            Thread.sleep(10)
        }
    }

    @Test fun nextStepWalksRidesAndParcelsForward() {
        // nextStep maps a status to the next status and its button label. Parcels walk the same
        // statuses with their own labels.
        assertEquals("driver_en_route" to "Voy en camino", nextStep("driver_assigned"))
        assertEquals("driver_arrived" to "Llegué al punto de recogida", nextStep("driver_en_route"))
        assertEquals("in_progress" to "Iniciar viaje", nextStep("driver_arrived"))
        assertEquals("completed" to "Finalizar viaje", nextStep("in_progress"))
        assertEquals("driver_en_route" to "Voy a recoger la encomienda", nextStep("driver_assigned", parcel = true))
        assertEquals("driver_arrived" to "Llegué al punto de recogida", nextStep("driver_en_route", parcel = true))
        assertEquals("in_progress" to "Ya tengo la encomienda", nextStep("driver_arrived", parcel = true))
        assertEquals("completed" to "Entregar encomienda", nextStep("in_progress", parcel = true))
        // Finished, cancelled and not-yet-assigned rides have no next step.
        listOf("completed", "cancelled", "searching").forEach { assertNull(nextStep(it)) }
    }

    @Test fun rideViewModelKeepsServerErrorsAndGuardsDoubleTaps() {
        val driver = approvedDriver()
        val (_, ride) = acceptedRide(driver, parcel = true)
        runBlocking { container.session.save(driver.token) }
        val vm = DriverRideViewModel(container.driver, ride.id)
        val s = vm.state
        // Waits for both the ride and the five cancellation reasons to be loaded.
        until { s.value.ride != null && s.value.reasons.size == 5 }

        // Paying before the trip has started is refused, and the server's message is kept as the
        // error.
        vm.confirmPayment()
        until { s.value.error != null }
        assertEquals("Podrás confirmar el pago cuando el viaje haya empezado.", s.value.error)
        assertFalse(s.value.paymentConfirmed)

        // Skipping from driver_assigned to in_progress is refused, and the ride's status stays
        // unchanged.
        vm.advance("in_progress")
        until { !s.value.acting && s.value.error != null }
        assertEquals("No puedes pasar de «Conductor asignado» a «En viaje».", s.value.error)
        assertEquals("driver_assigned", s.value.ride!!.status)

        // A second tap while the first is in flight is not sent.
        vm.advance("driver_en_route")
        // This second call comes while the first is still acting, so only driver_en_route reaches
        // the server. The earlier error is gone once that step succeeds.
        vm.advance("driver_arrived")
        until { !s.value.acting }
        assertNull(s.value.error)
        assertEquals("driver_en_route", s.value.ride!!.status)
        assertEquals("driver_en_route", runBlocking { driver.api.ride(ride.id) }.status)

        // A photo that can't be read sends nothing.
        vm.deliver(app, "1234", Uri.fromFile(File(app.cacheDir, "no-existe.jpg")))
        until { !s.value.acting }
        assertEquals("No se pudo leer la foto. Toma otra.", s.value.error)
        // Still 3 attempts on the server proves nothing was sent.
        assertEquals(3, runBlocking { driver.api.ride(ride.id) }.parcel!!.codeAttemptsLeft)

        // A wrong code: the server's message stays once the ride is re-read with one attempt fewer.
        walk(driver, ride.id, "driver_arrived", "in_progress")
        val photo = File(app.cacheDir, "entrega.jpg").apply {
            outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // Same wrapped wrong code as in the screen test, for example "9999" becomes "0000".
        val wrong = "%04d".format((ride.parcel!!.deliveryCode!!.toInt() + 1) % 10_000)
        vm.deliver(app, wrong, Uri.fromFile(photo))
        // The error is checked only once the ride has been re-read with 2 attempts, so the message
        // must survive that reload.
        until { !s.value.acting && s.value.ride!!.parcel!!.codeAttemptsLeft == 2 }
        assertEquals("Código incorrecto. Te quedan 2 intentos.", s.value.error)

        // Payment is now accepted, because the ride is in_progress.
        vm.confirmPayment()
        until { s.value.paymentConfirmed }
        // No stars chosen: nothing is sent.
        vm.ratePassenger()
        // With no stars chosen, one idle pass is enough to show that nothing changes.
        idle()
        assertFalse(s.value.rated)
        vm.onStars(3)
        vm.ratePassenger()
        // Stars are set, but rating before completion is refused with the server's message.
        until { s.value.error == "Podrás calificar cuando termine el viaje." }
        vm.viewModelScope.cancel()
    }

    /** A message the other side wrote just before our own comes with the next poll, in its place. */
    @Test fun chatPollFetchesWhatCameBeforeOurOwnMessage() {
        val driver = approvedDriver()
        val (p, ride) = acceptedRide(driver)
        runBlocking { driver.api.sendMessage(ride.id, MessageBody("Voy llegando")) }
        val vm = ChatViewModel(p.api, ride.id, null)
        until { vm.state.value.messages.size == 1 }
        // Sent after the first load, so the view model has not seen it yet.
        runBlocking { driver.api.sendMessage(ride.id, MessageBody("Estoy en la esquina")) }
        vm.onDraft("Ya bajo")
        vm.send()
        // The send adds only our own message; the driver's second message is still missing.
        until { vm.state.value.messages.size == 2 }
        vm.refreshNow()
        until { vm.state.value.messages.size == 3 }
        // After the poll, the driver's message sits before ours, in the order the messages were
        // written.
        assertEquals(listOf("Voy llegando", "Estoy en la esquina", "Ya bajo"), vm.state.value.messages.map { it.text })
        vm.viewModelScope.cancel()
    }

    @Test fun earningsViewModelLoadsTheSummaryOrTheServersMessage() {
        val driver = approvedDriver()
        walk(driver, acceptedRide(driver).second.id, *TO_COMPLETED)
        runBlocking { container.session.save(driver.token) }
        val vm = EarningsViewModel(container.driver)
        until { vm.state.value.earnings != null && vm.state.value.rides.isNotEmpty() }
        assertEquals(1, vm.state.value.earnings!!.month.trips)
        // The commission is 10 % of gross, within half a cent of rounding.
        assertEquals(vm.state.value.earnings!!.month.gross * 0.10, vm.state.value.earnings!!.month.commission, 0.005)
        assertEquals(listOf("completed"), vm.state.value.rides.map { it.status })

        // A fresh account with no driver data replaces the session token before reloading.
        runBlocking { container.session.save(newAccount().token) }
        vm.load()
        until { vm.state.value.error != null }
        assertEquals("Primero registra tus datos de conductor.", vm.state.value.error)
        // The earnings from the earlier load stay in place next to the error.
        assertTrue(vm.state.value.earnings != null)
    }
}
