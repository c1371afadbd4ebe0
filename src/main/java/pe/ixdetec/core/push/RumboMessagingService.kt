/*
 * Routes Firebase messaging callbacks: data payloads go straight to Push, while token rotation
 * runs on a service-owned IO coroutine scope that outlives each callback but not the service
 * itself.
 */
package pe.ixdetec.core.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Firebase messaging entry point for Rumbo apps.
 *
 * - [onMessageReceived] hands the message's data payload to [Push.show].
 * - [onNewToken] re-registers the rotated FCM token with the backend, but only if the
 *   application is a [PushHost] and its push session store holds a session.
 */
class RumboMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed registration from cancelling the scope, so later token
     * rotations can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onMessageReceived(message: RemoteMessage) {
        Push.show(applicationContext, message.data)
    }

    override fun onNewToken(token: String) {
        // When the application isn't a PushHost, token rotation is dropped without launching
        // anything.
        val host = application as? PushHost ?: return
        scope.launch {
            host.pushSession.load() ?: return@launch // not logged in → skip
            Push.register(host.pushApi, host.pushApp, token)
        }
    }

    override fun onDestroy() {
        // Cancelling stops any session load or registration still in flight once the service is
        // destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
