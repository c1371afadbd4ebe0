/*
 * Tells whether the system lets apps animate: the user's animator duration scale set to 0
 * (developer options or accessibility "remove animations") turns motion off.
 */
package pe.ixdetec.core.ui.illustration

import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** false cuando el sistema tiene las animaciones desactivadas (escala de animación 0). */
@Composable
fun rememberMotionEnabled(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f
    }
}
