/*
 * Checks whether Android battery optimization still applies to the app and opens the system
 * screens that change it or turn location on. Every screen is launched through open. open adds the
 * new-task flag so a non-activity context can start it, and it turns a missing or forbidden
 * activity into false instead of a crash.
 */
package pe.ixdetec.driver.location

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

/**
 * Battery-optimization checks and settings shortcuts, so location work can keep running
 * while the screen is off.
 */
object BackgroundWork {

    /** True when battery optimization still applies to this app. */
    fun isRestricted(context: Context): Boolean {
        // If no power manager is available, this reports the app as unrestricted rather than
        // failing.
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return !pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    /** The standard exemption prompt; falls back to the app details page if it can't be opened. */
    fun requestUnrestricted(context: Context) {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // The app details page is tried only when the direct prompt couldn't start, and its own
        // result is ignored.
        if (!open(context, direct)) open(context, Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ))
    }

    /** Opens the system location settings page. */
    fun openLocationSettings(context: Context) {
        // The result is ignored; if no activity handles this intent, nothing opens.
        open(context, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    private fun open(context: Context, intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (_: ActivityNotFoundException) { false } catch (_: SecurityException) { false }
}
