/*
 * Keeps a foreground service running that uploads the driver's position to the backend while they
 * are online. Fused location updates arrive on the main looper and go into `send`. `send` stores
 * the fix, publishes it to `container.lastFix`, and launches one upload at a time on an IO
 * coroutine. A heartbeat coroutine re-uploads a fresh or last-known fix whenever nothing was sent
 * for 30 s. A `driver_offline` API error stops the service, and `onDestroy` releases the location
 * callback and every coroutine.
 */
package pe.ixdetec.driver.location

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import pe.ixdetec.core.data.api.ApiException
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.LocationBody
import pe.ixdetec.driver.DriverContainer
import pe.ixdetec.driver.DriverHost

class DriverLocationService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 41
        private const val HEARTBEAT_MS = 30_000L

        /**
         * The start can be refused with `IllegalStateException`, which is swallowed, so the caller
         * gets no signal that the service is not running.
         */
        fun start(context: Context) {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, DriverLocationService::class.java),
                )
            } catch (_: IllegalStateException) {
                // Restricción de segundo plano: el servicio no se inicia.
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriverLocationService::class.java))
        }
    }

    /**
     * `SupervisorJob` keeps a failed upload from cancelling the heartbeat loop or later uploads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val client: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    private val container: DriverContainer by lazy {
        (application as DriverHost).driverContainer
    }

    // ── Throttle de red: un solo envío en curso a la vez, sin inundar el API ──
    @Volatile private var sending = false
    /**
     * Holds the `elapsedRealtime` value of when the last upload began, and stays 0 until the first
     * one, so the first heartbeat tick is not skipped on its account.
     */
    @Volatile private var lastSentAt = 0L
    /**
     * Holds the newest fix received, whether or not it was uploaded, and serves as the fallback
     * for the heartbeat.
     */
    @Volatile private var lastLocation: Location? = null
    private var heartbeat: Job? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let(::send)
        }
    }

    /**
     * A fix that arrives while an upload is in flight is not queued; it only updates
     * `lastLocation` and `lastFix`. For example, with fixes every 3 s and a 5 s upload, roughly
     * every other fix is never sent.
     */
    private fun send(loc: Location) {
        lastLocation = loc
        container.lastFix.value = LatLng(loc.latitude, loc.longitude)
        if (sending) return
        sending = true
        lastSentAt = SystemClock.elapsedRealtime()
        scope.launch {
            try {
                apiCall {
                    // Speed is converted from m/s to km/h (10 m/s becomes 36.0), and bearing is
                    // truncated and wrapped (359.7 becomes 359). Fields the fix lacks are sent as
                    // null.
                    container.api.updateLocation(
                        LocationBody(
                            loc.latitude,
                            loc.longitude,
                            if (loc.hasBearing()) loc.bearing.toInt() % 360 else null,
                            if (loc.hasSpeed()) loc.speed * 3.6 else null,
                            if (loc.hasAccuracy()) loc.accuracy.toInt() else null,
                        ),
                    )
                }.onSuccess { container.locationError.value = null }
                 .onFailure {
                     container.locationError.value = it.message
                     // The service stops itself only when the backend reports the driver offline;
                     // other errors are just exposed through `locationError`.
                     if ((it as? ApiException)?.code == "driver_offline") stopSelf()
                 }
            } finally {
                // Because this runs in `finally`, the flag is also reset on failure or
                // cancellation, so later fixes can still be uploaded.
                sending = false
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without permission, the service stops and asks the system not to recreate it.
        if (!container.location.hasPermission()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // If there is no launch intent, an empty intent is used so the notification can still be
        // built.
        val launch = packageManager.getLaunchIntentForPackage(packageName) ?: Intent()
        val openApp = PendingIntent.getActivity(
            this, 0, launch, PendingIntent.FLAG_IMMUTABLE,
        )
        val notification: Notification =
            NotificationCompat.Builder(this, "driving")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle("Mi Taxi Urbano: estás conectado")
                .setContentText("Compartiendo tu ubicación para recibir y realizar viajes.")
                .setOngoing(true)
                .setContentIntent(openApp)
                .build()

        try {
            // Starting in the foreground must follow `startForegroundService` promptly; if it
            // throws, the service stops instead of running in the background.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                },
            )
        } catch (_: Exception) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Asks for fixes about every 5 s but accepts them as often as every 3 s.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000L)
            .setMinUpdateIntervalMillis(3_000L)
            .setWaitForAccurateLocation(false)
            .build()
        // Removing the callback first means repeated start commands leave a single registration.
        client.removeLocationUpdates(callback)
        client.requestLocationUpdates(request, callback, Looper.getMainLooper())

        // Fijar de inmediato la última posición conocida para poblar lastFix
        // sin esperar al primer onLocationResult.
        client.lastLocation.addOnSuccessListener { loc ->
            if (loc != null && lastLocation == null) send(loc)
        }
        startHeartbeat()

        return START_STICKY
    }

    /**
     * Latido cada ~30 s: si en ese lapso no se envió ninguna posición, pide
     * una fix fresca (o reusa la última conocida) y la envía.
     */
    private fun startHeartbeat() {
        if (heartbeat?.isActive == true) return
        heartbeat = scope.launch {
            while (isActive) {
                delay(HEARTBEAT_MS)
                // For example, with the last send at 100 s, the tick at 125 s skips (25 < 30), and
                // the tick at 155 s proceeds.
                if (SystemClock.elapsedRealtime() - lastSentAt < HEARTBEAT_MS) continue
                if (!container.location.hasPermission()) continue
                val current = CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setMaxUpdateAgeMillis(60_000)
                    .setDurationMillis(10_000)
                    .build()
                // If the fresh fix is null or the request fails, the last fix is reused; if
                // neither exists, nothing is sent.
                client.getCurrentLocation(current, null)
                    .addOnSuccessListener { fix -> (fix ?: lastLocation)?.let(::send) }
                    .addOnFailureListener { lastLocation?.let(::send) }
            }
        }
    }

    override fun onDestroy() {
        // Updates are removed before the scope is cancelled, so no new fix can launch work on a
        // dead scope.
        client.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
