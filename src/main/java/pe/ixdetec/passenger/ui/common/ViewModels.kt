package pe.ixdetec.passenger.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.PassengerApp

/** Contenedor de dependencias del alcance de la app. */
@Composable
fun appContainer(): AppContainer =
    (LocalContext.current.applicationContext as PassengerApp).container
