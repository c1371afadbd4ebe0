/*
 * Stand-in for Google Maps under Robolectric, which has no Google Play services: the real MapView
 * and maps-compose's GoogleMap throw there (GooglePlayServicesMissingManifestValueException). It is
 * not a map: Robolectric shadows make every MapView a plain placeholder, a solid colour with the
 * word "Mapa", whose map is never ready (so no markers or lines are drawn), and make the maps
 * usage attribution a no-op. Register both in @Config(shadows = ...).
 */
package stubs.device

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsApiSettings
import com.google.android.gms.maps.OnMapReadyCallback
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowViewGroup

@Implements(MapView::class)
class ShadowMapView : ShadowViewGroup() {
    @RealObject lateinit var view: MapView

    @Implementation fun __constructor__(context: Context) = placeholder(context)
    @Implementation fun __constructor__(context: Context, attrs: AttributeSet?) = placeholder(context)
    @Implementation fun __constructor__(context: Context, attrs: AttributeSet?, style: Int) = placeholder(context)
    @Implementation fun __constructor__(context: Context, options: GoogleMapOptions?) = placeholder(context)

    private fun placeholder(context: Context) {
        view.setBackgroundColor(Color.rgb(0xCF, 0xE3, 0xC8))
        view.addView(
            TextView(context).apply { text = "Mapa"; textSize = 20f; setTextColor(Color.rgb(0x4A, 0x63, 0x44)) },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
    }

    /** The map never becomes ready: there is no map to hand over. */
    @Implementation fun getMapAsync(callback: OnMapReadyCallback) = Unit

    @Implementation fun onCreate(state: Bundle?) = Unit
    @Implementation fun onStart() = Unit
    @Implementation fun onResume() = Unit
    @Implementation fun onPause() = Unit
    @Implementation fun onStop() = Unit
    @Implementation fun onDestroy() = Unit
    @Implementation fun onLowMemory() = Unit
    @Implementation fun onSaveInstanceState(state: Bundle) = Unit
    @Implementation fun onEnterAmbient(extras: Bundle?) = Unit
    @Implementation fun onExitAmbient() = Unit
}

@Implements(MapsApiSettings::class)
class ShadowMapsApiSettings {
    companion object {
        @JvmStatic @Implementation fun addInternalUsageAttributionId(context: Context, id: String) = Unit
    }
}
