/*
 * Turns free-text queries and map coordinates into places and readable addresses using the
 * platform Geocoder with a Peruvian Spanish locale. Both search and reverse first check
 * availability. Each then hands a version-specific request to fetch, which runs it on the IO
 * dispatcher and suspends until a list of addresses is delivered. Every address is reduced by
 * toPlace to a name and coordinates. Failures become an empty list, so callers see an empty result
 * or null rather than an exception.
 */
package pe.ixdetec.core.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import pe.ixdetec.core.data.model.Place
import java.util.Locale

/**
 * Geocodificación nativa con android.location.Geocoder.
 * Desde API 33 usa los métodos asíncronos con callback; en versiones
 * anteriores usa las llamadas síncronas.
 */
class AddressSearch(context: Context) {
    private val geocoder = Geocoder(context, Locale.forLanguageTag("es-PE"))

    fun isAvailable(): Boolean = Geocoder.isPresent()

    /** Búsqueda por nombre, sesgada cerca del centro del mapa si hay `near`. */
    suspend fun search(query: String, near: LatLng?): List<Place> {
        // Blank queries, or a device without a geocoder backend, return an empty list without
        // calling the geocoder.
        if (query.isBlank() || !isAvailable()) return emptyList()
        // Sesga a Perú: si la consulta no menciona el país, se le añade.
        val biased = if (query.contains("peru", ignoreCase = true) ||
            query.contains("perú", ignoreCase = true)
        ) query else "$query, Perú"

        // fetch supplies the resume callback, and geocoderByName calls it once with at most 8
        // matches.
        val results = fetch { resume -> geocoderByName(biased, near, resume) }
        // toPlace drops addresses that lack coordinates, so the result can be shorter than what
        // the geocoder returned.
        return results.mapNotNull { a -> toPlace(a) }
    }

    /** Geocodificación inversa → dirección legible para llenar el campo referencia. */
    suspend fun reverse(latLng: LatLng): String? {
        if (!isAvailable()) return null
        // Only one address is requested, and the Place built from it supplies the text; an empty
        // or coordinate-less result yields null.
        val results = fetch { resume -> reverseByLocation(latLng, resume) }
        return results.firstOrNull()?.let { toPlace(it)?.address }
    }

    private fun geocoderByName(q: String, near: LatLng?, resume: (List<Address>) -> Unit) {
        // From API 33 results arrive through a listener; older versions return them directly and
        // may return null, which falls back to an empty list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (near != null) {
                // The box reaches 0.5 degrees each way, e.g. near (-12.05, -77.04) limits matches
                // to latitudes -12.55..-11.55 and longitudes -77.54..-76.54.
                val box = 0.5
                geocoder.getFromLocationName(
                    q, 8,
                    near.latitude - box, near.longitude - box,
                    near.latitude + box, near.longitude + box,
                    listener(resume),
                )
            } else {
                geocoder.getFromLocationName(q, 8, listener(resume))
            }
        } else {
            @Suppress("DEPRECATION")
            val list = if (near != null) {
                geocoder.getFromLocationName(
                    q, 8,
                    near.latitude - 0.5, near.longitude - 0.5,
                    near.latitude + 0.5, near.longitude + 0.5
                )
            } else {
                geocoder.getFromLocationName(q, 8)
            }
            resume(list ?: emptyList())
        }
    }

    private fun reverseByLocation(latLng: LatLng, resume: (List<Address>) -> Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1, listener(resume))
        } else {
            @Suppress("DEPRECATION")
            resume(geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1) ?: emptyList())
        }
    }

    /** From API 33: an error reported to the listener (no network, say) resumes with an empty list. */
    private fun listener(resume: (List<Address>) -> Unit) = object : Geocoder.GeocodeListener {
        override fun onGeocode(addresses: MutableList<Address>) = resume(addresses)
        override fun onError(errorMessage: String?) = resume(emptyList())
    }

    /**
     * El Geocoder es bloqueante; lo envolvemos en una continuación que se
     * resuelve de forma síncrona (pre-33, en IO) o dentro del callback (33+).
     */
    private suspend fun fetch(call: (resume: (List<Address>) -> Unit) -> Unit): List<Address> =
        withContext(Dispatchers.IO) {
            runCatching {
                suspendCancellableCoroutine { cont ->
                    try {
                        // The isActive check keeps a cancelled continuation from being resumed.
                        call { addrs -> if (cont.isActive) cont.resume(addrs) }
                    } catch (e: Exception) {
                        // A geocoder error thrown during the call, such as an IOException on the
                        // synchronous path, resumes with an empty list instead of propagating.
                        if (cont.isActive) cont.resume(emptyList())
                    }
                }
            }.getOrDefault(emptyList())
        }

    private fun toPlace(address: Address): Place? {
        if (!address.hasLatitude() || !address.hasLongitude()) return null
        // When the first formatted line is missing, street, number and city are joined with
        // spaces, skipping null parts.
        val line = address.getAddressLine(0)
            ?: listOfNotNull(
                address.thoroughfare, address.subThoroughfare, address.locality
            ).joinToString(" ")
        // Strips a trailing country suffix, e.g. "Av. Arequipa 100, Lima, Perú" becomes "Av.
        // Arequipa 100, Lima"; the match ignores case and accepts u or ú.
        val name = line.replace(Regex(",\\s*Per[uú]$", RegexOption.IGNORE_CASE), "")
        return Place(name, address.latitude, address.longitude)
    }
}
