/*
 * Holds the shared services the driver screens use: the session store, API client, realtime client
 * and location provider are passed in, while the location state flows and payment preferences are
 * created here. Building the container also registers the low-importance notification channel for
 * active driving, so anything posted on CHANNEL_TRIP has a channel to use.
 */
package pe.ixdetec.driver

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.flow.MutableStateFlow
import pe.ixdetec.core.data.api.ApiClient
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.location.LocationProvider
import pe.ixdetec.core.realtime.RealtimeClient

class DriverContainer(
    app: Application,
    val session: SessionStore,
    val client: ApiClient,
    val realtime: RealtimeClient,
    val location: LocationProvider,
) {
    /**
     * A getter, so each read returns whatever client.api holds at that moment rather than a value
     * captured at construction.
     */
    val api: RumboApi get() = client.api

    /** Last known location fix. */
    val lastFix = MutableStateFlow<LatLng?>(null)

    /** Latest location problem. Null when there is none. */
    val locationError = MutableStateFlow<String?>(null)

    val paymentPrefs = PaymentPrefs(app)

    init {
        // Notification channels exist only from API 26; creating a channel whose id already exists
        // updates its name and description instead of adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = app.getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_TRIP, "Conducción activa", NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "Aviso mientras Ruta Ejemplo comparte tu ubicación" }
            )
        }
    }

    companion object {
        const val CHANNEL_TRIP = "driving"
    }
}
