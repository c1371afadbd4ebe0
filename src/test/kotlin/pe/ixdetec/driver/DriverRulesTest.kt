/*
 * Checks the rules behind driver registration and the payment methods a driver accepts. One test
 * starts from a valid RegisterForm and builds broken copies with copy(). error() must return null
 * for valid forms and the exact message for the first rule each copy breaks. Another drives
 * RegisterViewModel.detectCity with the position property set, changed or cleared, before and
 * after the location permission is granted. The last checks that PaymentPrefs choices survive into
 * new instances.
 */
package pe.ixdetec.driver

import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pe.ixdetec.AppTest
import pe.ixdetec.driver.ui.register.RegisterForm
import pe.ixdetec.driver.ui.register.RegisterViewModel
import pe.ixdetec.newAccount

class DriverRulesTest : AppTest() {
    @Test fun registerFormNamesTheFirstBrokenRule() {
        val year = LocalDate.now().year
        // Valid baseline form. The expiry and year are built from today's date, so the form does
        // not go stale as time passes.
        val ok = RegisterForm(1, 1, "45678912", "Q45678912", LocalDate.now().plusDays(1), "ABC-123", "Toyota", "Yaris", "2019", "Blanco")
        // Edge cases that must pass: a moto-style plate, a lowercase plate with no dash, next
        // year's model and a car exactly 25 years old. Each form's toString is the assertion
        // message, so a failure names the form.
        listOf(ok, ok.copy(plate = "1234-5A"), ok.copy(plate = "abc123"), ok.copy(year = "${year + 1}"), ok.copy(year = "${year - 25}"))
            .forEach { assertNull(it.toString(), it.error()) }
        val yearMsg = "Año del vehículo no válido (máximo 25 años de antigüedad)."
        // The first pair breaks both the city and the DNI rule and expects the city message, which
        // pins the city check ahead of the DNI check. A year 26 years back, two years ahead or
        // blank all get the same year message.
        listOf(
            ok.copy(cityId = null, dni = "1") to "Necesitamos tu ubicación para saber en qué ciudad trabajas.",
            ok.copy(categoryId = null) to "Elige el tipo de vehículo.",
            ok.copy(dni = "4567891") to "El DNI debe tener 8 dígitos.",
            ok.copy(license = "456789123") to "La licencia: una letra y 8 dígitos (ej. Q12345678).",
            ok.copy(licenseExpiry = LocalDate.now()) to "La licencia debe estar vigente.",
            ok.copy(licenseExpiry = null) to "La licencia debe estar vigente.",
            ok.copy(plate = "AB-12") to "Placa no válida (auto: ABC-123; moto: 1234-5A).",
            ok.copy(model = " ") to "Completa marca, modelo y color.",
            ok.copy(year = "${year - 26}") to yearMsg,
            ok.copy(year = "${year + 2}") to yearMsg,
            ok.copy(year = "") to yearMsg,
        ).forEach { (form, message) -> assertEquals(form.toString(), message, form.error()) }
    }

    @Test fun registrationCityComesFromPermissionAndPosition() {
        runBlocking { container.session.save(newAccount("Raúl Rojas").token) }
        val vm = RegisterViewModel(container.driver)
        // Sets or clears the position, calls detectCity and waits until locating has ended with
        // exactly the expected problem; any other problem makes the wait time out.
        fun detect(at: String?, problem: String?) {
            if (at == null) System.clearProperty("rumbo.location") else System.setProperty("rumbo.location", at)
            vm.detectCity()
            compose.waitUntil(15_000) { idle(); !vm.state.value.locating && vm.state.value.locationProblem == problem }
        }
        try {
            // Before the permission is granted, the first load ends with the permission problem
            // and not a GPS one.
            compose.waitUntil(15_000) { idle(); !vm.state.value.loading && vm.state.value.locationProblem != null }
            assertEquals("Activa el permiso de ubicación para saber en qué ciudad trabajas.", vm.state.value.locationProblem)
            grantLocation()
            detect("-13.5319,-71.9675", "Aún no operamos en tu zona. Elige la ciudad donde trabajarás.") // Cusco
            // An unserved zone leaves the form without a city.
            assertNull(vm.state.value.form.cityId)
            detect("-16.3989,-71.5369", null) // Arequipa
            assertEquals("Arequipa", vm.state.value.city?.name)
            detect(null, "No pudimos obtener tu ubicación. Revisa que el GPS esté encendido.")
        } finally {
            System.clearProperty("rumbo.location")
        }
    }

    @Test fun paymentPrefsKeepCashAndPersistTheOthers() {
        // Cash counts as accepted on a fresh instance, while other methods start off.
        val prefs = PaymentPrefs(app)
        assertTrue(prefs.isAccepted("cash"))
        assertFalse(prefs.isAccepted("yape"))
        prefs.set("yape", true)
        prefs.set("plin", true)
        prefs.set("plin", false)
        // A new instance reads back only yape: plin was set and then unset, so it leaves nothing.
        // Cash is not in the stored set, yet isAccepted("cash") still returns true.
        assertEquals(setOf("yape"), PaymentPrefs(app).accepted.value)
        assertTrue(PaymentPrefs(app).isAccepted("yape"))
        assertFalse(prefs.isAccepted("plin"))
    }
}
