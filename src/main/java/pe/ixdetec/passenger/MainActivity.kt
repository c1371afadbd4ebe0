/*
 * Hosts the passenger app's single Compose tree and picks one screen: the welcome splash, a blank
 * wait while the session loads, the admin home, driver mode or the passenger navigation host.
 * Login and mode are Compose state, filled once from the session by a launched effect, and the
 * branch is chosen again on each recomposition. Mode changes go through two lambdas: the driver
 * switch waits for the server before saving, while the passenger switch changes locally and saves
 * afterwards. The admin and driver branches also need a current token; without one they fall
 * through to the passenger host.
 */
package pe.ixdetec.passenger

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import pe.ixdetec.core.admin.AdminHome
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.ui.components.BrandIcon
import pe.ixdetec.core.ui.components.WelcomeSplash
import pe.ixdetec.core.ui.theme.RumboApp
import pe.ixdetec.core.ui.theme.RumboTheme
import pe.ixdetec.driver.DriverMode
import pe.ixdetec.passenger.nav.PassengerNavHost

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val container = (application as PassengerApp).container
        setContent {
            // null = verificando sesión (pantalla en blanco breve).
            var loggedIn by remember { mutableStateOf<Boolean?>(null) }
            // Modo actual: "passenger", "driver" o "admin"; se hidrata desde
            // la sesión junto con el estado de login.
            var mode by remember { mutableStateOf("passenger") }
            // Mode is assigned before loggedIn, so when loggedIn stops being null the stored mode
            // is already in place and the passenger host is not shown briefly first.
            LaunchedEffect(Unit) {
                mode = container.session.loadMode()
                loggedIn = container.session.load() != null
            }
            // Contador para remontar el pasajero; avanza al salir de admin o
            // al cerrar sesión desde el modo conductor.
            var passengerKey by remember { mutableIntStateOf(0) }
            var switching by remember { mutableStateOf(false) }
            val scope = rememberCoroutineScope()

            // Splash de bienvenida; rememberSaveable lo conserva entre recreaciones.
            var welcome by rememberSaveable { mutableStateOf(true) }
            // Activa el rol conductor en el servidor y cambia al modo conductor.
            val toDriverMode: () -> Unit = {
                if (!switching) {
                    // Set before launching, so a second tap while the request is pending does
                    // nothing; it is cleared at the end of the coroutine after both success and
                    // failure.
                    switching = true
                    scope.launch {
                        apiCall { container.api.enableDriverMode() }
                            .onSuccess {
                                // Mode is saved and changed only after the server accepts; on
                                // failure the user stays a passenger and sees the server message
                                // or the fallback text.
                                container.session.saveMode("driver")
                                mode = "driver"
                            }
                            .onFailure {
                                Toast.makeText(
                                    this@MainActivity,
                                    it.message ?: "No pudimos cambiar de modo.",
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        switching = false
                    }
                }
            }
            // Vuelta al modo pasajero desde el conductor: el cambio local es
            // inmediato y se persiste en segundo plano.
            val toPassengerMode: () -> Unit = {
                scope.launch { container.session.saveMode("passenger") }
                mode = "passenger"
            }

            // Refresca el logo de la marca.
            LaunchedEffect(Unit) { BrandIcon.refresh(this@MainActivity, container.api) }
            // Copied into a local val so the else branch can use it as a plain Boolean, which the
            // delegated property would not allow.
            val state = loggedIn
            when {
                // Checked first, so the splash covers the session check; once dismissed it stays
                // off across recreations.
                welcome -> RumboTheme(RumboApp.PASSENGER) {
                    WelcomeSplash(
                        title = "Bienvenidos a Mi Taxi Urbano",
                        slogan = "Tú eliges cuánto pagar",
                        onFinished = { welcome = false },
                    )
                }
                // A themed empty screen is shown until the launched effect sets loggedIn.
                state == null -> RumboTheme(RumboApp.PASSENGER) {}
                // A stored "admin" mode with no token falls through to the passenger host.
                mode == "admin" && container.session.currentToken() != null -> RumboTheme(RumboApp.PASSENGER) {
                    // On exit, loggedIn becomes false and passengerKey advances, so the passenger
                    // host starts fresh and logged out.
                    AdminHome(
                        container.client,
                        container.session,
                        onSignedOut = { loggedIn = false; mode = "passenger"; passengerKey++ },
                    )
                }
                mode == "driver" && container.session.currentToken() != null -> {
                    DriverMode(
                        container.driver,
                        onPassengerMode = toPassengerMode,
                        onSignedOut = { loggedIn = false; mode = "passenger"; passengerKey++ },
                    )
                }
                else -> RumboTheme(RumboApp.PASSENGER) {
                    // When passengerKey changes, the host's earlier state is discarded and it is
                    // rebuilt with the current startLoggedIn value.
                    key(passengerKey) {
                        // Con sesión viva arranca ya autenticado.
                        PassengerNavHost(
                            container,
                            startLoggedIn = state && container.session.currentToken() != null,
                            onDriverMode = toDriverMode,
                            onAdminMode = { loggedIn = true; mode = "admin" },
                        )
                    }
                }
            }
        }
    }
}
