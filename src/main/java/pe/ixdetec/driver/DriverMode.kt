/*
 * Entry composable for the driver experience: it wraps the driver navigation host in the driver
 * theme and passes the container, mode-switch and sign-out callbacks straight through.
 */
package pe.ixdetec.driver

import androidx.compose.runtime.Composable
import pe.ixdetec.core.ui.theme.RumboApp
import pe.ixdetec.core.ui.theme.RumboTheme
import pe.ixdetec.driver.nav.DriverNavHost

@Composable
fun DriverMode(
    container: DriverContainer,
    onPassengerMode: () -> Unit,
    onSignedOut: () -> Unit,
) {
    RumboTheme(app = RumboApp.DRIVER) {
        DriverNavHost(
            container = container,
            onPassengerMode = onPassengerMode,
            onSignedOut = onSignedOut,
        )
    }
}
