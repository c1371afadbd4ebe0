/*
 * Stand-in for the phone's geocoder under Robolectric. Robolectric's own geocoder shadow answers
 * the plain name search and the reverse lookup with a listener, but not the name search bounded to
 * a box that AddressSearch makes from API 33 on: its real code hands that to a location service
 * that isn't here, and the listener never hears back. A class takes one shadow, so this one stands
 * in for Robolectric's and answers the app's listener calls as it does: the addresses set on the
 * geocoder's shadow (none unless set), at most maxResults of them, so a search ends as on a phone
 * whose geocoder finds nothing; with `error` set, it reports that error instead, as a phone without
 * network does. The calls without a listener and the plain name search run
 * through these.
 */
package stubs.device

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class ShadowGeocoder {
    /** What every lookup of this geocoder finds. */
    @Volatile var fromLocation: List<Address> = emptyList()
    /** The error every listener lookup reports, or null to answer with [fromLocation]. */
    @Volatile var error: String? = null

    private fun answer(maxResults: Int, listener: Geocoder.GeocodeListener) {
        val e = error
        if (e != null) listener.onError(e) else listener.onGeocode(fromLocation.take(maxResults))
    }

    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
        answer(maxResults, listener)

    @Implementation
    fun getFromLocationName(
        locationName: String, maxResults: Int, lowerLeftLatitude: Double, lowerLeftLongitude: Double,
        upperRightLatitude: Double, upperRightLongitude: Double, listener: Geocoder.GeocodeListener,
    ) = answer(maxResults, listener)

    companion object {
        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true
    }
}
