/*
 * Builds the driver app's navigation graph and starts it at registration. From there, callbacks
 * passed into each screen move the driver between home, ride, chat, earnings, account and
 * intercity. Two effects run once while the host stays composed: one reacts to session expiry, and
 * the other registers the push token. Every exit to login stops the location service before
 * calling onSignedOut.
 */
package pe.ixdetec.driver.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import pe.ixdetec.core.push.Push
import pe.ixdetec.core.ui.chat.ChatScreen
import pe.ixdetec.driver.DriverContainer
import pe.ixdetec.driver.location.DriverLocationService
import pe.ixdetec.driver.ui.account.AccountScreen
import pe.ixdetec.driver.ui.earnings.EarningsScreen
import pe.ixdetec.driver.ui.home.DriverHomeScreen
import pe.ixdetec.driver.ui.intercity.DriverIntercityScreen
import pe.ixdetec.driver.ui.register.RegisterScreen
import pe.ixdetec.driver.ui.ride.DriverRideScreen

/**
 * Shared argument list for routes with an {id} segment; the Long type is what lets getLong("id")
 * read it back.
 */
private val idArg = listOf(navArgument("id") { type = NavType.LongType })

/**
 * Pops everything up to and including the graph root before navigating, so route becomes the only
 * back-stack entry and back will leave the host.
 */
private fun resetTo(nav: NavHostController, route: String) =
    nav.navigate(route) {
        popUpTo(nav.graph.id) { inclusive = true }
        launchSingleTop = true
    }

@Composable
fun DriverNavHost(container: DriverContainer, onPassengerMode: () -> Unit, onSignedOut: () -> Unit) {
    val nav = rememberNavController()
    val ctx = LocalContext.current

    // Sesión caducada: cortar servicio, limpiar sesión y volver al login.
    LaunchedEffect(Unit) {
        // collect keeps running while the host is composed, so every expiry signal is handled, not
        // just the first.
        container.client.sessionExpired.collect {
            DriverLocationService.stop(ctx)
            // Session clearing and push forgetting finish before onSignedOut, which takes this
            // host out of composition and would cancel them.
            container.session.clear()
            Push.forget()
            onSignedOut()
        }
    }

    // Registrar el token push al arrancar.
    LaunchedEffect(Unit) { Push.register(container.api, "both") }

    val logoutToLogin: () -> Unit = {
        DriverLocationService.stop(ctx)
        onSignedOut()
    }

    NavHost(navController = nav, startDestination = "register") {
        composable("register") {
            RegisterScreen(
                onDone = { resetTo(nav, "home") },
                onLoggedOut = logoutToLogin,
                onPassengerMode = onPassengerMode,
            )
        }
        composable("home") {
            DriverHomeScreen(
                onRide = { id -> nav.navigate("ride/$id") { launchSingleTop = true } },
                onEarnings = { nav.navigate("earnings") },
                onAccount = { nav.navigate("account") },
                onIntercity = { nav.navigate("intercity") },
                onPassengerMode = onPassengerMode,
            )
        }
        composable("intercity") {
            DriverIntercityScreen(
                onBack = { nav.popBackStack() },
                onTrip = { id -> nav.navigate("ride/$id") },
            )
        }
        composable("earnings") { EarningsScreen(onBack = { nav.popBackStack() }) }
        composable("account") {
            // popBackStack returns false when account is the only entry, and in that case the
            // graph is restarted at register instead.
            AccountScreen(onBack = { if (!nav.popBackStack()) resetTo(nav, "register") }, onLoggedOut = logoutToLogin)
        }
        composable("ride/{id}", arguments = idArg) { entry ->
            val id = entry.arguments!!.getLong("id")
            DriverRideScreen(
                rideId = id,
                onChat = { nav.navigate("chat/$id") },
                onDone = { resetTo(nav, "home") },
                onBack = { if (nav.previousBackStackEntry != null) nav.popBackStack() else resetTo(nav, "home") },
            )
        }
        composable("chat/{id}", arguments = idArg) { entry ->
            val rideId = entry.arguments!!.getLong("id")
            ChatScreen(container.api, rideId, "Chat con el pasajero", onBack = { nav.popBackStack() }, realtime = container.realtime)
        }
    }
}
