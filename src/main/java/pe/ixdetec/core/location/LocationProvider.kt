/*
 * Wraps the fused location client for one-shot reads: a permission check gates both reads,
 * current() asks for a high-accuracy fix and falls back to the cached last location, and
 * lastKnown() only reads the cache.
 */
package pe.ixdetec.core.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location

import androidx.core.content.ContextCompat

import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

/**
 * Acceso puntual a la ubicación: si el GPS no responde a tiempo, se usa la última ubicación
 * conocida.
 */
class LocationProvider(private val context: Context) {

    private val client = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Either the fine or the coarse grant is enough, so a read may return only a coarse position.
     */
    fun hasPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Fix actual con tope de espera; devuelve null si no hay permiso o la señal falla. */
    suspend fun current(): Fix? {
        if (!hasPermission()) return null
        // Any exception thrown by either task becomes null instead of propagating.
        return runCatching {
            val cts = CancellationTokenSource()
            // A null here, from the 8-second timeout or from no fix, falls through to the cached
            // last location, after which the token is cancelled.
            val loc: Location? = withTimeoutOrNull(8_000L) {
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await()
            } ?: client.lastLocation.await().also { cts.cancel() }
            loc?.let { Fix(LatLng(it.latitude, it.longitude), it.accuracy) }
        }.getOrNull()
    }

    /** Ubicación conocida rápida (cache del OS), sin disparar un fix nuevo. */
    suspend fun lastKnown(): LatLng? {
        if (!hasPermission()) return null
        return runCatching { client.lastLocation.await()?.let { LatLng(it.latitude, it.longitude) } }.getOrNull()
    }

    /**
     * Accuracy is in metres: 120f makes isImprecise true, while exactly 100f keeps it false.
     */
    data class Fix(val latLng: LatLng, val accuracyM: Float) {
        /** Precisión peor que 100 m. */
        val isImprecise: Boolean get() = accuracyM > 100f
    }
}
