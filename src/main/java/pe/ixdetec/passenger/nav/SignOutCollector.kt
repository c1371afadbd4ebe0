/*
 * Turns each sign-out signal into draining the offline queue, clearing the stored session,
 * forgetting the push registration and resetting navigation to the auth route.
 */
package pe.ixdetec.passenger.nav

import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import pe.ixdetec.core.push.Push
import pe.ixdetec.passenger.AppContainer

/** Cierre de sesión: limpia la sesión, olvida el registro push y vuelve a Auth. */
internal class SignOutCollector(
    private val scope: CoroutineScope,
    private val nav: NavHostController,
    private val container: AppContainer,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        container.offlineQueue.drainAll()
        // The cleanup runs in its own coroutine, so navigation to auth does not wait for it to
        // finish.
        scope.launch {
            container.session.clear()
            Push.forget()
        }
        nav.resetTo("auth")
    }
}
