/*
 * Stand-in for Firebase Cloud Messaging under Robolectric, where there is no Google Play services,
 * no google-services.json and no FCM server. It is not Firebase: a Robolectric shadow of
 * FirebaseMessaging gives the app an instance whose token is a device token made for this run
 * (kept until deleteToken), so `Push.register` reaches `POST devices`. Messages are handed to
 * RumboMessagingService as real RemoteMessage objects built from a data map.
 */
package stubs.device

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(FirebaseMessaging::class)
class ShadowFirebaseMessaging {
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(token ?: "device-${UUID.randomUUID()}".also { token = it })

    @Implementation
    fun deleteToken(): Task<Void> {
        token = null
        return Tasks.forResult(null)
    }

    companion object {
        @Volatile var token: String? = null
        private val messaging: FirebaseMessaging by lazy { Shadow.newInstanceOf(FirebaseMessaging::class.java) }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = messaging
    }
}
