/*
 * After authentication, picks the next destination from the saved mode.
 */
package pe.ixdetec.passenger.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.ixdetec.core.push.Push
import pe.ixdetec.passenger.AppContainer

/** Enruta tras auth según el modo guardado. */
internal suspend fun CoroutineScope.routeByMode(
    container: AppContainer,
    onAdminMode: () -> Unit,
    nav: NavHostController,
) {
    // "admin" goes to the callback. Any other saved value launches push registration in the
    // receiver scope and opens home without waiting for it.
    when (container.session.loadMode()) {
        "admin" -> onAdminMode()
        else -> {
            // Registra el push con la sesión ya guardada.
            launch { Push.register(container.api, "both") }
            nav.resetTo("home")
        }
    }
}
