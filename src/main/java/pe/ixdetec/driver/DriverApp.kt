package pe.ixdetec.driver

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

/** Pull the DriverContainer out of the application hosting the current composition. */
@Composable
fun driverContainer(): DriverContainer =
    (LocalContext.current.applicationContext as DriverHost).driverContainer
