/*
 * Tests the passenger's trip history, profile editing, sign-out and account deletion, using the
 * helpers from IntercityTest. ride() seeds finished or cancelled city rides through the API before
 * the screen or HistoryViewModel reads the history. The history tests check the status filter,
 * summary opening, paging and reloads after filter changes. The profile tests then edit the name,
 * upload and remove a photo, delete a saved address, sign out and delete the account, checking
 * each effect through the API.
 */
package pe.ixdetec.profile

import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import pe.ixdetec.Actor
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.CancelRideBody
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.data.model.SavedAddressBody
import pe.ixdetec.core.data.model.StatusBody
import pe.ixdetec.intercity.back
import pe.ixdetec.intercity.menu
import pe.ixdetec.intercity.pickPhoto
import pe.ixdetec.intercity.signedIn
import pe.ixdetec.intercity.until
import pe.ixdetec.newAccount
import pe.ixdetec.passenger.ui.history.HistoryViewModel
import pe.ixdetec.passenger.ui.history.StatusFilter
import pe.ixdetec.passenger.ui.history.TypeFilter

class ProfileTest : AppTest() {
    @After fun clearLocation() { System.clearProperty("rumbo.location") }

    /** A city ride of [p] with [d], finished through every status step or cancelled by the passenger. */
    private fun ride(p: Actor, d: Actor, finish: Boolean = true) = runBlocking {
        // Request, offer and acceptance all go through the API. A finished ride then steps through
        // every driver status in order, otherwise the passenger cancels with CancelRideBody(1).
        val r = p.api.createRideRequest(RideRequestBody(cityId = 1, vehicleCategoryId = 1,
            originAddress = "Plaza Mayor de Lima", originLat = -12.0453, originLng = -77.0311,
            destinationAddress = "Estadio Nacional", destinationLat = -12.0670, destinationLng = -77.0336))
        val ride = p.api.acceptOffer(d.api.makeOffer(r.id, OfferBody()).id)
        if (finish) listOf("driver_en_route", "driver_arrived", "in_progress", "completed")
            .forEach { d.api.updateRideStatus(ride.id, StatusBody(it)) }
        else p.api.cancelRide(ride.id, CancelRideBody(1))
    }

    /**
     * Counts the nodes showing exactly this text.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun historyListsFourFiltersCompletedAndOpensASummary() {
        val me = newAccount("Ana Viajera")
        val driver = approvedDriver()
        // Three completed rides plus one cancelled make four city rides, and the completed filter
        // leaves three.
        repeat(3) { ride(me, driver) }
        ride(me, driver, finish = false)
        val (_, scenario) = signedIn(me)
        menu("Mis viajes")
        compose.waitUntil(15_000) { count("Viaje en la ciudad") == 4 }
        snap(scenario, "history")
        compose.onNodeWithText("Completados").performClick()
        compose.waitUntil(15_000) { count("Viaje en la ciudad") == 3 }
        compose.onAllNodesWithText("Viaje en la ciudad")[0].performClick()
        waitFor("Resumen del viaje")
        waitFor("Estadio Nacional")
    }

    @Test fun historyPagesAndReloadsOnFilterChange() {
        val me = newAccount()
        val driver = approvedDriver()
        // Twelve rides in total: a first page of 10, with 2 left for loadMore. Exactly one of them
        // is cancelled.
        repeat(11) { ride(me, driver) }
        ride(me, driver, finish = false)
        runBlocking { container.session.save(me.token) }
        val vm = HistoryViewModel(container)
        val s = { vm.state.value }
        until { s().rides != null }
        assertEquals(10, s().rides!!.size)          // page_size 10, newest first
        assertTrue(s().hasMore)
        vm.loadMore()
        until { !s().loadingMore }
        assertEquals(12, s().rides!!.size)
        assertEquals(false, s().hasMore)
        vm.setStatus(StatusFilter.CANCELLED)
        until { s().rides != null }
        assertEquals(listOf("cancelled"), s().rides!!.map { it.status })
        // A filter change while a next page is loading starts over from page 1, and paging still works.
        vm.setStatus(StatusFilter.ALL)
        until { s().rides != null }
        // loadMore is called and the type changes before it answers. The list must then hold the
        // reloaded first 10 rides, not a next page added to them.
        vm.loadMore()
        vm.setType(TypeFilter.URBAN)
        until { s().rides?.size == 10 }
        vm.loadMore()
        until { s().rides?.size == 12 }
        vm.setType(TypeFilter.INTERCITY)
        until { s().rides != null }
        // Every seeded ride is in-city, so the intercity filter returns none.
        assertTrue(s().rides!!.isEmpty())
    }

    @Test fun editsNamePhotoAndAddressesThenSignsOut() {
        val me = newAccount("Ana Viajera")
        runBlocking {
            // Two saved addresses exist before sign-in, so the profile shows both.
            me.api.saveAddress(SavedAddressBody("Casa", "home", "Av. Arequipa 100", -12.08, -77.03))
            me.api.saveAddress(SavedAddressBody("Trabajo", "work", "Jr. Lampa 500", -12.05, -77.03))
        }
        val (_, scenario) = signedIn(me)
        menu("Perfil")
        waitFor("Trabajo")
        snap(scenario, "profile")
        // The new name must survive leaving and reopening the profile and must be stored on the
        // backend.
        compose.onNodeWithText("Nombre").performTextReplacement("Ana Torres")
        compose.onNodeWithText("Guardar cambios").performClick()
        waitFor("Datos actualizados.")
        back(scenario)
        menu("Perfil")
        waitFor("Ana Torres")
        assertEquals("Ana Torres", runBlocking { me.api.me() }.name)

        compose.onNodeWithContentDescription("Cambiar foto de perfil").performClick()
        compose.onNodeWithText("Elegir de la galería").performClick()
        pickPhoto(scenario)
        waitFor("Foto actualizada.")
        val url = runBlocking { me.api.me() }.avatarUrl!!
        // Downloads the stored avatar and decodes it. A 60×40 picture cropped square comes out 40
        // wide, the shorter side.
        val bytes = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        assertEquals(40, BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width)   // cropped square
        compose.onNodeWithContentDescription("Cambiar foto de perfil").performClick()
        compose.onNodeWithText("Quitar foto").performClick()
        waitFor("Foto quitada.")
        assertNull(runBlocking { me.api.me() }.avatarUrl)

        // Deleting the work address must drop it from the screen and from the backend, leaving
        // only "Casa".
        compose.onNodeWithContentDescription("Eliminar Trabajo").performScrollTo().performClick()
        compose.waitUntil(10_000) { count("Trabajo") == 0 }
        assertEquals(listOf("Casa"), runBlocking { me.api.addresses() }.map { it.label })

        compose.onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        // The second "Cerrar sesión" node is the confirmation button.
        compose.onAllNodesWithText("Cerrar sesión").onLast().performClick()
        waitFor("Ingresa a tu cuenta")
        // After sign-out the old token no longer works, so the API call throws.
        assertTrue(runCatching { runBlocking { me.api.me() } }.isFailure)
    }

    // Wide screen: below sw600 a dialog with text fields never gets idle under Robolectric (requests/lead.md).
    @Test @Config(qualifiers = "w600dp-h960dp") fun deletingTheAccountNeedsTheWordAndEndsSignIn() {
        val me = newAccount("Ana Viajera")
        signedIn(me)
        menu("Perfil")
        waitFor("Guardar cambios")
        // Opens the delete dialog and types the password; each attempt reopens it the same way.
        fun openDialog() {
            compose.onNodeWithText("Eliminar mi cuenta").performScrollTo().performClick()
            compose.onNodeWithText("Continuar").performClick()
            waitFor("Escribe ELIMINAR para confirmar")
            compose.onNodeWithText("Contraseña").performTextInput("clave1234")
        }
        openDialog()
        // A word other than the one asked for keeps the final button disabled, and cancelling
        // leaves the account as it was.
        compose.onNodeWithText("Escribe ELIMINAR para confirmar").performTextInput("borrar")
        compose.onNodeWithText("Eliminar definitivamente").assertIsNotEnabled()
        compose.onNodeWithText("Cancelar").performClick()
        assertEquals("Ana Viajera", runBlocking { me.api.me() }.name)

        openDialog()
        // The word is typed in lowercase and is still accepted.
        compose.onNodeWithText("Escribe ELIMINAR para confirmar").performTextInput("eliminar")
        compose.onNodeWithText("Eliminar definitivamente").performClick()
        waitFor("Ingresa a tu cuenta")
        compose.onNodeWithText("Correo").performTextInput(me.user.email!!)
        compose.onNodeWithText("Contraseña").performTextInput("clave1234")
        compose.onNodeWithText("Ingresar").performClick()
        // Signing in again with the same credentials fails, since the account is gone.
        waitFor("Correo o contraseña incorrectos.")
    }
}
