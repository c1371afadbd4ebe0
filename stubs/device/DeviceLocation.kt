/*
 * Stand-in for the phone's fused location provider under Robolectric, which has no Google Play
 * services and no GPS. It is not the real provider: a Robolectric shadow of LocationServices hands
 * the app this client, and every fix it gives comes from the setting `rumbo.location`
 * ("lat,lng"); with no setting there is no fix. Whether the app may read it is the location
 * permission, granted or refused per run (Robolectric's ShadowApplication).
 */
package stubs.device

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The position the run sets, or null. */
fun settingLocation(): Location? {
    val (lat, lng) = System.getProperty("rumbo.location")?.split(",")?.map { it.trim().toDouble() }
        ?: return null
    return Location("stub").apply {
        latitude = lat
        longitude = lng
        // Accuracy is fixed at 10 and the time is when this is called, whereas a real fix has a
        // varying accuracy and the time it was taken.
        accuracy = 10f
        time = System.currentTimeMillis()
    }
}

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = DeviceLocationClient()
    }
}

/** Gives the set position once at once, then again at each request's interval while subscribed. */
class DeviceLocationClient : FusedLocationProviderClient {
    private val handler = Handler(Looper.getMainLooper())
    private val ticks = mutableMapOf<LocationCallback, Runnable>()

    /**
     * Reads the setting afresh on each call and checks no location permission, unlike the real
     * client, which requires that permission.
     */
    override fun getLastLocation(): Task<Location> = Tasks.forResult(settingLocation())
    override fun getLastLocation(request: LastLocationRequest): Task<Location> = lastLocation
    /**
     * Priority, request and cancellation token are ignored here, while the real client honours
     * them.
     */
    override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> = lastLocation
    override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> = lastLocation

    /**
     * The looper is ignored and ticks always run on the main looper; the real client delivers to
     * the given looper.
     */
    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val tick = object : Runnable {
            override fun run() {
                settingLocation()?.let { callback.onLocationResult(LocationResult.create(listOf(it))) }
                handler.postDelayed(this, request.intervalMillis)
            }
        }
        ticks[callback] = tick
        handler.post(tick)
        return Tasks.forResult(null)
    }

    /**
     * The executor is ignored too; the real client runs callbacks on it.
     */
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, callback: LocationCallback): Task<Void> =
        requestLocationUpdates(request, callback, null)

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        ticks.remove(callback)?.let(handler::removeCallbacks)
        return Tasks.forResult(null)
    }

    // Not called by the app.
    override fun getApiKey(): ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> = throw UnsupportedOperationException()
    override fun getLocationAvailability(): Task<LocationAvailability> = throw UnsupportedOperationException()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, listener: LocationListener): Task<Void> = throw UnsupportedOperationException()
    override fun requestLocationUpdates(request: LocationRequest, listener: LocationListener, looper: Looper?): Task<Void> = throw UnsupportedOperationException()
    override fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent): Task<Void> = throw UnsupportedOperationException()
    override fun removeLocationUpdates(listener: LocationListener): Task<Void> = throw UnsupportedOperationException()
    override fun removeLocationUpdates(intent: PendingIntent): Task<Void> = throw UnsupportedOperationException()
    override fun flushLocations(): Task<Void> = throw UnsupportedOperationException()
    override fun setMockMode(mode: Boolean): Task<Void> = throw UnsupportedOperationException()
    override fun setMockLocation(location: Location): Task<Void> = throw UnsupportedOperationException()
    override fun requestDeviceOrientationUpdates(r: DeviceOrientationRequest, e: Executor, l: DeviceOrientationListener): Task<Void> = throw UnsupportedOperationException()
    override fun requestDeviceOrientationUpdates(r: DeviceOrientationRequest, l: DeviceOrientationListener, looper: Looper?): Task<Void> = throw UnsupportedOperationException()
    override fun removeDeviceOrientationUpdates(l: DeviceOrientationListener): Task<Void> = throw UnsupportedOperationException()
}
