/*
 * Tests intercity travel and parcels for the passenger, and defines AppTest extension helpers that
 * ProfileTest also imports. signedIn saves a session, sets the rumbo.location property and grants
 * location before launching. The other helpers open the menu, go back, answer the photo picker and
 * pump the main looper until a condition holds. The UI tests go through the intercity hub, pick
 * cities, wheels and seats, then check the request the backend stored through the passenger's API.
 * One test drives IntercityViewModel directly for route, price, seat and schedule rules. The
 * @After hook clears the position that signedIn sets.
 */
package pe.ixdetec.intercity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import pe.ixdetec.Actor
import pe.ixdetec.AppTest
import pe.ixdetec.approvedDriver
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.Place
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.util.soles
import pe.ixdetec.newAccount
import pe.ixdetec.passenger.MainActivity
import pe.ixdetec.passenger.trip.PointField
import pe.ixdetec.passenger.ui.intercity.IntercityViewModel

/**
 * Every scheduled time is built in this zone, so expected instants don't depend on the JVM's
 * default zone.
 */
private val lima = ZoneId.of("America/Lima")

/** A new passenger signed in and located at Lima, on home with the pickup set. */
internal fun AppTest.signedIn(me: Actor = newAccount("Ana Viajera")): Pair<Actor, ActivityScenario<MainActivity>> {
    // The token, the position and the permission must all be in place before launch. The wait then
    // holds until the trip draft's origin has been filled from that position.
    runBlocking { container.session.save(me.token) }
    System.setProperty("rumbo.location", "-12.0464,-77.0428")
    grantLocation()
    val scenario = launch("¿A dónde vamos?")
    compose.waitUntil(15_000) { idle(); container.tripDraft.state.value.origin != null }
    return me to scenario
}

internal fun AppTest.menu(item: String) {
    // The menu item text must match a single node on screen, otherwise onNodeWithText fails.
    compose.onNodeWithContentDescription("Menú").performClick()
    compose.onNodeWithText(item).performClick()
}

internal fun AppTest.back(scenario: ActivityScenario<MainActivity>) {
    // Back goes through the activity's dispatcher. idle() then lets the previous screen compose
    // before the caller's next wait.
    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    idle()
}

/** Answers the photo picker the screen just opened with a 60×40 picture. */
internal fun AppTest.pickPhoto(scenario: ActivityScenario<MainActivity>) {
    // Writes a red PNG to the cache dir, which is then handed back as the picked image.
    val file = File(app.cacheDir, "foto.png")
    file.outputStream().use {
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    // Must run after the click that opened the picker; it answers the next activity started for a
    // result with RESULT_OK and the file's Uri.
    scenario.onActivity { a ->
        val started = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }
}

/** Runs the main looper until [condition] holds (view-model work answered by the stand-in). */
internal fun AppTest.until(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // Checks the condition first, so one that already holds returns at once. Otherwise it idles
    // the looper and sleeps 10 ms between checks, and check() throws IllegalStateException once
    // the deadline has passed.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        idle(); Thread.sleep(10)
    }
}

class IntercityTest : AppTest() {
    /**
     * signedIn sets the position property, so it is cleared after each test.
     */
    @After fun clearLocation() { System.clearProperty("rumbo.location") }

    private fun openHub(): Pair<Actor, ActivityScenario<MainActivity>> =
        signedIn().also { menu("A otra ciudad"); waitFor("Ciudad a ciudad") }

    private fun destination(city: String) {
        // Waits until the city's name is on screen twice, then scrolls to and clicks the second
        // node.
        compose.waitUntil(15_000) { compose.onAllNodesWithText(city).fetchSemanticsNodes().size == 2 }
        compose.onAllNodesWithText(city)[1].performScrollTo().performClick()
    }

    /**
     * Finds the wheel whose content description contains "name:" and scrolls it to the given
     * index.
     */
    private fun wheel(name: String, index: Int) =
        compose.onNode(hasContentDescription("$name:", substring = true)).performScrollTo().performScrollToIndex(index)

    /** The publish button, once its text is back (it shows a spinner while quoting). */
    private fun publishButton() = waitFor("Publicar solicitud").let {
        compose.onNodeWithText("Publicar solicitud", substring = true).performScrollTo()
    }

    private fun publish() = publishButton().performClick()

    private fun reservations(me: Actor) = runBlocking { me.api.myReservations() }

    /** A driver's shared departure from [from] to [to]: another passenger's shared request, offered on and accepted. */
    private fun departure(from: Long, to: Long, driver: String) = runBlocking {
        // Positions for city ids 1 to 3; getValue throws for any other id.
        val at = mapOf(1L to (-12.0464 to -77.0428), 2L to (-16.4090 to -71.5375), 3L to (-8.1116 to -79.0288))
        val rider = newAccount("Rosa Compartida")
        val d = approvedDriver(driver, cityId = from, online = false)
        val req = rider.api.createRideRequest(RideRequestBody(
            cityId = from, destinationCityId = to, vehicleCategoryId = 1, originAddress = "Terminal",
            originLat = at.getValue(from).first, originLng = at.getValue(from).second, destinationAddress = "Centro",
            destinationLat = at.getValue(to).first, destinationLng = at.getValue(to).second, serviceType = "intercity",
            isShared = true, seatCodes = listOf("front"),
            scheduledAt = ZonedDateTime.of(LocalDate.now(lima).plusDays(1), LocalTime.of(9, 0), lima).toOffsetDateTime().toString(),
        ))
        rider.api.acceptOffer(d.api.makeOffer(req.id, OfferBody()).id)
    }

    @Test fun hubEntriesOpenTheirScreens() {
        val (_, scenario) = openHub()
        snap(scenario, "intercity-hub")
        // For each entry: open it, wait for its text, go back and wait for "Mis solicitudes" to
        // confirm the hub is showing again.
        listOf(
            "Solicitar un auto" to "Propón tu precio y recibe ofertas de conductores",
            "Compartir el viaje" to "Paga por asiento y viaja con otros pasajeros",
            "Enviar un paquete" to "Quien recibe le da un código al conductor al entregar",
            "Salidas de tu ciudad al destino de tu reserva" to "Salidas compartidas",
            "Viajes programados" to "Sin viajes programados",
            "Mis envíos" to "Aún no tienes encomiendas",
        ).forEach { (entry, shown) ->
            compose.onNodeWithText(entry).performScrollTo().performClick()
            waitFor(shown)
            back(scenario)
            waitFor("Mis solicitudes")
        }
    }

    @Test fun privateRequestForTomorrowShowsInReservations() {
        val (me, scenario) = openHub()
        compose.onNodeWithText("Solicitar un auto").performClick()
        destination("Arequipa")
        // Index 9 on the hour wheel; the scheduledAt assert below expects 10:00 tomorrow, so index
        // n stands for hour n + 1.
        wheel("Hora", 9)
        waitFor("Tarifa de referencia")
        snap(scenario, "intercity")
        publish()
        waitFor("Buscando conductores")
        val req = reservations(me).requests.single()
        assertEquals("Arequipa", req.destinationCityName)
        assertEquals(false, req.isShared)
        // Compares instants, so the offset format the backend returns doesn't matter.
        assertEquals(ZonedDateTime.of(LocalDate.now(lima).plusDays(1), LocalTime.of(10, 0), lima).toInstant(),
            OffsetDateTime.parse(req.scheduledAt).toInstant())
        back(scenario)
        waitFor("¿A dónde vamos?")
        // The published request must then appear, still searching, in the intercity trips list.
        menu("Mis viajes interciudad")
        waitFor("Buscando conductor")
        waitFor("Centro de Arequipa")
    }

    @Test fun sharedRequestForTwoSeatsPickedOnTheMap() {
        val (me, _) = openHub()
        compose.onNodeWithText("Compartir el viaje").performClick()
        destination("Ica")
        // The stored seats below are front and back_right, so front is already selected and the
        // right window adds a second seat.
        compose.onNodeWithContentDescription("Ventana derecha").performScrollTo().performClick()
        waitFor("Total por 2 asiento(s)")
        // The code's discount is worked out on both seats (20% up to S/ 8: one seat stays under the cap).
        val total = screenTexts().first { it.startsWith("Total por 2") }.substringAfter("S/").trim().toDouble()
        compose.onNodeWithText("Código promocional").performScrollTo().performTextInput("BIENVENIDA")
        compose.onNodeWithText("Aplicar").performClick()
        // Expected discount is the smaller of 20% of the total and 8: a total of 30 gives −S/
        // 6.00, while 50 hits the cap at −S/ 8.00.
        waitFor("−" + soles(minOf(total * 0.2, 8.0)))
        publish()
        waitFor("Buscando conductores")
        val req = reservations(me).requests.single()
        assertEquals(true, req.isShared)
        assertEquals(listOf("front", "back_right"), req.seatCodes)
        assertEquals(2, req.seats)
    }

    @Test fun departuresFilterByDestinationChangeOriginAndJoinOneSeat() {
        // From the screen texts asserted below, ids 1, 2 and 3 show as Lima, Arequipa and
        // Trujillo. Two departures leave Lima and one leaves Trujillo for Lima.
        departure(1, 2, "Conductor Arequipa")
        departure(1, 3, "Conductor Trujillo")
        departure(3, 1, "Conductor Norteño")
        val (me, scenario) = signedIn()
        menu("Salidas compartidas")
        // Signed in at Lima, the list starts with both departures out of Lima.
        waitFor("Lima → Arequipa")
        waitFor("Lima → Trujillo")
        snap(scenario, "departures")
        // The second "Trujillo" node narrows the list until the Arequipa departure is gone.
        compose.onAllNodesWithText("Trujillo")[1].performClick()   // "Hacia"
        compose.waitUntil(5_000) { screenTexts().none { it == "Lima → Arequipa" } }
        waitFor("Lima → Trujillo")
        // The first "Trujillo" node switches the origin; afterwards only the departure back to
        // Lima is listed.
        compose.onAllNodesWithText("Trujillo")[0].performClick()   // "Desde"
        waitFor("Trujillo → Lima")
        assertTrue(screenTexts().none { it.startsWith("Lima →") })
        compose.onNodeWithText("Elegir asientos").performClick()
        // Picks the left window only, so the joined ride must hold exactly back_left.
        compose.onNodeWithContentDescription("Ventana izquierda").performScrollTo().performClick()
        compose.onNodeWithText("Unirme", substring = true).performScrollTo().performClick()
        waitFor("Conductor Norteño")
        // single() proves that joining created exactly one ride for this passenger.
        val ride = runBlocking { me.api.rides() }.data.single()
        assertEquals(listOf("back_left"), ride.seatCodes)
        assertEquals("Lima", ride.destinationCityName)
    }

    @Test fun pastDepartureOrNoSeatShowsTheMessageInsteadOfPublishing() {
        val (me, _) = openHub()
        compose.onNodeWithText("Solicitar un auto").performClick()
        destination("Arequipa")
        wheel("Día", 0)
        wheel("Hora", 0)    // 1 AM today: past, while tomorrow's is over 60 minutes ahead even from 11 PM
        waitFor("La salida debe ser al menos 60 minutos desde ahora.")
        // The past time also keeps the publish button disabled.
        publishButton().assertIsNotEnabled()
        wheel("Día", 1)     // back to tomorrow, the wheel's first value
        compose.waitUntil(5_000) { screenTexts().none { it.startsWith("La salida debe") } }
        compose.onNodeWithText("Compartido").performScrollTo().performClick()
        // Unselects the front seat, which was the only one selected, leaving no seat.
        compose.onNodeWithContentDescription("Copiloto").performScrollTo().performClick()
        waitFor("Elige al menos un asiento.")
        publishButton().assertIsNotEnabled()
        // None of the refused attempts reached the backend.
        assertTrue(reservations(me).requests.isEmpty())
    }

    @Test fun intercityRulesForRouteSeatsPriceAndSchedule() {
        val me = newAccount()
        runBlocking { container.session.save(me.token) }
        // The pickup is set in the draft before the view model is built, since its origin city is
        // worked out from that point.
        container.tripDraft.set(PointField.ORIGIN, Place("Av. Abancay 100", -12.05, -77.03))
        val vm = IntercityViewModel(container)
        val s = { vm.state.value }
        until { s().cities.isNotEmpty() }
        assertEquals(1L, s().originCityId)          // nearest city to the pickup
        assertNull(s().quote)                        // no destination yet
        vm.setDestination(2)
        until { s().quote != null }
        val q = s().quote!!
        // With no price typed, the price starts at the quote's reference fare.
        assertEquals(q.referenceFare, s().price!!, 0.001)
        vm.onPrice("1")
        assertTrue(s().priceError!!.startsWith("El mínimo para este viaje es"))
        vm.onPrice("abc")
        assertEquals("Ingresa un monto", s().priceError)
        // An amount above the cap, then one step up, clamps to maxOffer: with a maxOffer of 120
        // the step gives 120, and the step down gives 119.
        vm.onPrice("9999")
        vm.stepPrice(+1)
        assertEquals(q.maxOffer, s().price!!, 0.001)
        vm.stepPrice(-1)
        assertEquals(q.maxOffer - 1, s().price!!, 0.001)
        // Shared: at least one seat, within the vehicle's layout; the total is per seat.
        vm.setShared(true)
        until { !s().quoting && s().quote != null }
        // front was preselected, so this toggle empties the seats and sets the error. third_left
        // is refused on category 1 and accepted on category 3. Going back to 1 drops it again.
        vm.toggleSeat("front")
        assertEquals("Elige al menos un asiento.", s().seatError)
        vm.toggleSeat("back_left"); vm.toggleSeat("third_left")
        assertEquals(listOf("back_left"), s().seatCodes)     // the auto has no third row
        vm.setCategory(3); vm.toggleSeat("third_left")
        assertEquals(listOf("back_left", "third_left"), s().seatCodes)
        vm.setCategory(1)
        assertEquals(listOf("back_left"), s().seatCodes)
        until { !s().quoting }
        vm.toggleSeat("back_right")
        // Two seats at price p give a total of 2p, e.g. 2 × 60 = 120.
        assertEquals(2 * s().price!!, s().total!!, 0.001)
        // Schedule: today at 00:00 is refused, "now" skips the check; the origin never equals the destination.
        vm.setDate(LocalDate.now(lima)); vm.setTime(LocalTime.MIDNIGHT)
        assertEquals("La salida debe ser al menos 60 minutos desde ahora.", s().scheduleError)
        // submit() does nothing while the schedule is invalid, so it never enters the submitting
        // state.
        vm.submit()
        assertEquals(false, s().submitting)
        vm.setDepartNow(true)
        assertNull(s().scheduleError)
        // Setting the origin to the current destination clears the destination.
        vm.setOrigin(2)
        assertNull(s().destinationCityId)
        assertTrue(reservations(me).requests.isEmpty())
    }

    @Test fun inCityParcelWithPhotoIsListedAndShowsItsDeliveryCode() {
        val (me, scenario) = signedIn()
        menu("Encomiendas")
        waitFor("Aún no tienes encomiendas")
        compose.onNodeWithText("Enviar una encomienda").performClick()
        compose.onNodeWithText("Nombre completo").performTextInput("Luis Quispe")
        compose.onNodeWithText("Celular").performTextInput("987654321")
        compose.onNodeWithText("Descripción").performTextInput("Caja con libros")
        compose.onNodeWithText("Elegir de galería").performScrollTo().performClick()
        pickPhoto(scenario)
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasContentDescription("Foto de la encomienda")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Elegir destino").performScrollTo().performClick()
        compose.onNode(hasText("¿A dónde vamos?")).performTextInput("Larcomar")
        // Advances the main looper's clock 500 ms so the debounced search runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))   // the search's debounce
        waitFor("Malecón de la Reserva")
        compose.onNode(hasText("Malecón de la Reserva", substring = true)).performClick()
        waitFor("Enviar encomienda ·")
        compose.onNodeWithText("Enviar encomienda ·", substring = true).performClick()
        waitFor("Buscando conductores")
        // The request comes from the passenger's parcel list, and its detail must report the
        // uploaded item photo.
        val req = runBlocking { me.api.myParcels() }.requests.single()
        assertEquals(true, runBlocking { me.api.rideRequest(req.id) }.parcel!!.hasItemPhoto)
        back(scenario)
        menu("Encomiendas")
        waitFor("Solicitudes")
        waitFor("Caja con libros")
        snap(scenario, "parcels")
        // A driver offers on the parcel; accepting it in the app shows the delivery code, which
        // must equal the one the backend gave the request.
        val driver = approvedDriver("Pedro Motorizado")
        runBlocking { driver.api.makeOffer(req.id, OfferBody()) }
        compose.onNodeWithText("Caja con libros").performClick()
        waitFor("Aceptar")
        compose.onNodeWithText("Aceptar").performClick()
        waitFor("Código de entrega")
        waitFor(req.parcel!!.deliveryCode!!)
    }

    @Test fun parcelFormChecksItsFieldsBeforeGoingOn() {
        openHub()
        compose.onNodeWithText("Enviar un paquete").performClick()
        // A weight of 0 is flagged as soon as it is typed.
        compose.onNodeWithText("Peso aprox. (kg)").performScrollTo().performTextInput("0")
        waitFor("Peso no válido")
        compose.onNodeWithText("A otra ciudad").performClick()
        // Going on with the three recipient fields empty shows all three errors together.
        compose.onNodeWithText("Elegir ciudad y fecha").performScrollTo().performClick()
        waitFor("Escribe el nombre de quien recibe")
        waitFor("Celular de 9 dígitos que empiece con 9")
        waitFor("Cuéntale al conductor qué lleva")
        // The name is padded with spaces, yet the next screen greets "Ana María", so it is
        // trimmed. The phone is refused for not starting with 9.
        compose.onNodeWithText("Nombre completo").performScrollTo().performTextInput("  Ana María ")
        compose.onNodeWithText("Celular").performTextInput("812 345 678")
        compose.onNodeWithText("Descripción").performTextInput("Caja")
        compose.onNodeWithText("Elegir ciudad y fecha").performScrollTo().performClick()
        waitFor("Celular de 9 dígitos que empiece con 9")
        // While any field fails, no parcel is written into the trip draft.
        assertNull(container.tripDraft.state.value.parcel)
        compose.onNode(hasText("812 345 678")).performTextReplacement("987 654 321")
        // Replaces the weight field, found by its text "0", with a comma decimal, which is read as
        // 2.5.
        compose.onNode(hasText("0")).performTextReplacement("2,5")
        compose.onNodeWithText("Elegir ciudad y fecha").performScrollTo().performClick()
        waitFor("Encomienda para Ana María")
        assertTrue(screenTexts().none { it == "Tipo de viaje" })   // a parcel never goes shared
        val parcel = container.tripDraft.state.value.parcel!!
        // The spaces are stripped from the stored phone.
        assertEquals("987654321", parcel.recipientPhone)
        assertEquals(2.5, parcel.weightKg!!, 0.0)
    }
}
