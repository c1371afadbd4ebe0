/*
 * Builds the passenger app's navigation graph and lays a floating minimized-search bar over it.
 * PassengerNavHost owns a single NavHostController, and each screen's callbacks lead to one of
 * three moves: a plain push, backOrHome, or resetTo, which wipes the back stack. The state the
 * screens share lives in the container. minimizedSearch holds the request id shown in the floating
 * bar, and it is cleared on reaching auth, on opening offers, on accepting a ride and when the
 * search ends. A session-expiry listener runs for as long as the host is composed, and it always
 * drains the offline queue before the jump to auth.
 */
package pe.ixdetec.passenger.nav

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import pe.ixdetec.core.push.Push
import pe.ixdetec.core.ui.auth.AuthScreen
import pe.ixdetec.core.ui.chat.ChatScreen
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.illustration.Spot
import pe.ixdetec.passenger.AppContainer
import pe.ixdetec.passenger.trip.PointField
import pe.ixdetec.passenger.ui.confirm.ConfirmScreen
import pe.ixdetec.passenger.ui.history.HistoryScreen
import pe.ixdetec.passenger.ui.home.HomeScreen
import pe.ixdetec.passenger.ui.intercity.IntercityHubScreen
import pe.ixdetec.passenger.ui.intercity.IntercityScreen
import pe.ixdetec.passenger.ui.intercity.ReservationsScreen
import pe.ixdetec.passenger.ui.intercity.SharedDeparturesScreen
import pe.ixdetec.passenger.ui.offers.MinimizedSearchBar
import pe.ixdetec.passenger.ui.offers.OffersScreen
import pe.ixdetec.passenger.ui.parcels.ParcelFormScreen
import pe.ixdetec.passenger.ui.parcels.ParcelsScreen
import pe.ixdetec.passenger.ui.profile.ProfileScreen
import pe.ixdetec.passenger.ui.ride.RideScreen
import pe.ixdetec.passenger.ui.search.SearchScreen
import pe.ixdetec.passenger.ui.summary.SummaryScreen

/**
 * Shared argument spec for every "{id}" route, typed as Long so the screens below can read it with
 * getLong("id").
 */
private val idArg = listOf(navArgument("id") { type = NavType.LongType })

// Back de usuario: si hay pantalla previa en el stack, vuelve ahí; si no hay
// historial (pantalla abierta por resetTo desde otra), cae a Inicio.
private fun backOrHome(nav: NavHostController) {
    // A null previous entry means this screen is the stack root, as it is after resetTo("ride/5").
    // Popping would then leave an empty stack, so the root is replaced with home instead.
    if (nav.previousBackStackEntry != null) nav.popBackStack() else nav.resetTo("home")
}

// Reemplaza todo el backstack por un destino, así "Atrás" ya no puede
// regresar a las pantallas anteriores.
internal fun NavHostController.resetTo(route: String) {
    // Popping up to the graph's own id with inclusive = true removes every entry, start
    // destination included. For example, home → offers/7 followed by resetTo("ride/9") leaves only
    // ride/9 on the stack.
    navigate(route) {
        popUpTo(graph.id) { inclusive = true }
        launchSingleTop = true
    }
}

/**
 * startLoggedIn chooses the first screen and whether push registers at launch. onDriverMode and
 * onAdminMode pass control out of this graph to the caller.
 */
@Composable
fun PassengerNavHost(container: AppContainer, startLoggedIn: Boolean,
                     onDriverMode: () -> Unit, onAdminMode: () -> Unit) {
    val nav = rememberNavController()
    // This scope is tied to the host's composition. It runs the suspending push registration in
    // the auth callback, which cannot run in a plain lambda.
    val scope = rememberCoroutineScope()

    // Sesión expirada: se vacía la cola offline, se limpia la sesión y se vuelve al login.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the collector starts once and keeps running until the host leaves
        // composition. Every emission drains the queue first and only then resets to auth.
        container.client.sessionExpired.collect(SignOutCollector(scope, nav, container))
    }
    // Registra el token de push si ya hay sesión (auto-login)
    LaunchedEffect(Unit) { if (startLoggedIn) Push.register(container.api, "both") }

    val minimized by container.minimizedSearch.collectAsStateWithLifecycle()
    // Gives the current back stack entry as state, so the route value below recomposes the host on
    // every navigation.
    val entry by nav.currentBackStackEntryAsState()
    // This is the route pattern, such as "offers/{id}", not the filled-in "offers/7". The
    // floating-bar check at the end therefore compares against patterns.
    val route = entry?.destination?.route
    val context = LocalContext.current

    // Al volver al login se descarta la búsqueda minimizada: su id pertenece
    // a la sesión anterior.
    LaunchedEffect(route) {
        // Keyed on route, so the check reruns on every destination change, including the reset to
        // auth after expiry or logout.
        if (route == "auth") resetMinimizedSearch(container)
    }

    Box(Modifier.fillMaxSize()) {
    NavHost(nav, startDestination = if (startLoggedIn) "home" else "auth") {
        composable("auth") {
            AuthScreen(
                api = container.api, session = container.session,
                role = "passenger", headline = "Viaja al precio que propones",
                subtitle = "Taxi, viajes entre ciudades y encomiendas en Ucayali y Huánuco.",
                scene = Scene.WELCOME,
                onSignedIn = { scope.launch {
                    // registra el push y abre el modo admin o Inicio según la sesión
                    Push.register(container.api, "both")
                    // Runs after Push.register returns, so the choice between admin and home is
                    // made only once registration has finished.
                    if (container.session.isAdmin()) onAdminMode() else nav.resetTo("home")
                } }
            )
        }
        composable("home") {
            HomeScreen(
                onLocation = { field -> nav.navigate("search/${field.name}") },
                onContinueConfirm = { nav.navigate("confirm") },
                onOffers = { id -> nav.resetTo("offers/$id") },
                onRide = { id -> nav.resetTo("ride/$id") },
                onHistory = { nav.navigate("history") },
                onProfile = { nav.navigate("profile") },
                onIntercity = { nav.navigate("intercity-hub") },
                onMyIntercity = { nav.navigate("reservations") },
                onParcels = { nav.navigate("parcels") },
                onDepartures = { nav.navigate("departures") },
                onDriverMode = onDriverMode
            )
        }
        composable("parcels") {
            ParcelsScreen(
                onBack = { backOrHome(nav) },
                onNew = { nav.navigate("parcels/new") },
                onOpenRequest = { id -> nav.navigate("offers/$id") },
                onOpenRide = { id -> nav.navigate("ride/$id") },
                onOpenSummary = { id -> nav.navigate("summary/$id") }
            )
        }
        composable("parcels/new") {
            ParcelFormScreen(
                onBack = { nav.popBackStack() },
                onContinue = { intercity ->
                    nav.navigate(if (intercity) "intercity" else "search/DESTINATION")
                }
            )
        }
        composable("intercity-hub") {
            IntercityHubScreen(
                onBack = { backOrHome(nav) },
                onRide = { shared -> nav.navigate("intercity?shared=$shared") },
                onParcel = { nav.navigate("parcels/new") },
                onMyRequests = { nav.navigate("reservations") },
                onMyParcels = { nav.navigate("parcels") },
                onDepartures = { nav.navigate("departures") }
            )
        }
        composable("departures") {
            SharedDeparturesScreen(
                onBack = { backOrHome(nav) },
                onPickOrigin = { nav.navigate("search/ORIGIN") },
                onBoardingReady = { rideId ->
                    nav.navigate("ride/$rideId") { popUpTo("home") }
                },
                onRequestDeparture = { nav.navigate("intercity?shared=true") }
            )
        }
        composable("intercity?shared={shared}",
            arguments = listOf(navArgument("shared") {
                type = NavType.BoolType
                defaultValue = false
            })
        ) { e ->
            val sharedMode = e.arguments?.getBoolean("shared") ?: false
            IntercityScreen(
                onBack = { nav.popBackStack() },
                onPickOrigin = { nav.navigate("search/ORIGIN") },
                onPublished = { id -> nav.navigate("offers/$id") { popUpTo("home") } },
                shared = sharedMode,
                onBoardingReady = { rideId -> nav.navigate("ride/$rideId") { popUpTo("home") } }
            )
        }
        composable("reservations") {
            ReservationsScreen(
                onBack = { nav.popBackStack() },
                onNew = { nav.navigate("intercity-hub") },
                onOpenRequest = { id -> nav.navigate("offers/$id") },
                onOpenRide = { rideId -> nav.navigate("ride/$rideId") }
            )
        }
        composable("search/{field}",
            arguments = listOf(navArgument("field") { type = NavType.StringType })
        ) { e ->
            val field = PointField.valueOf(e.arguments?.getString("field") ?: "DESTINATION")
            SearchScreen(field, onBack = { nav.popBackStack() },
                onDone = { changed ->
                    if (changed) nav.navigate("confirm") { popUpTo("home") } else nav.popBackStack() })
        }
        composable("confirm") {
            ConfirmScreen(onBack = { nav.popBackStack() },
                onPublished = { id -> nav.resetTo("offers/$id") },
                onAddStop = { nav.navigate("search/STOP") })
        }
        composable("offers/{id}", arguments = idArg) { e ->
            val id = e.arguments!!.getLong("id")
            // con las ofertas a pantalla completa, la barra minimizada sobra
            LaunchedEffect(id) {
                resetMinimizedSearch(container)
            }
            OffersScreen(requestId = id,
                onAccepted = { rideId -> nav.resetTo("ride/$rideId") },
                onWaiting = { nav.resetTo("home") },
                onMinimize = { container.minimizedSearch.value = id; backOrHome(nav) })
        }
        composable("ride/{id}", arguments = idArg) { e ->
            val id = e.arguments!!.getLong("id")
            RideScreen(rideId = id, onChat = { nav.navigate("chat/$id") },
                onFinished = { completed -> nav.resetTo(if (completed) "summary/$id" else "home") },
                onClose = { backOrHome(nav) })
        }
        composable("chat/{id}", arguments = idArg) { e ->
            val id = e.arguments!!.getLong("id")
            ChatScreen(api = container.api, rideId = id, title = "Chat con tu conductor",
                onBack = { nav.popBackStack() }, realtime = container.realtime,
                emptySpot = Spot.CHAT)
        }
        composable("summary/{id}", arguments = idArg) { e ->
            SummaryScreen(rideId = e.arguments!!.getLong("id"),
                onClose = { backOrHome(nav) })
        }
        composable("history") {
            HistoryScreen(onBack = { nav.popBackStack() },
                onOpen = { ride ->
                    if (ride.isActive) nav.resetTo("ride/${ride.id}")
                    else nav.navigate("summary/${ride.id}")
                })
        }
        composable("profile") {
            ProfileScreen(onBack = { nav.popBackStack() },
                onLogout = { nav.resetTo("auth") },
                onDriverMode = onDriverMode)
        }
    }
        // La barra de búsqueda minimizada flota sobre cualquier pantalla,
        // salvo en ofertas, login y viaje.
        minimized?.let { id ->
            if (route !in setOf("offers/{id}", "auth", "ride/{id}")) {
                // onOpen uses launchSingleTop, so tapping the bar while offers for it is already
                // on top adds no duplicate; the offers effect then clears the bar. Both end
                // callbacks clear minimizedSearch first, so the bar disappears even when no
                // navigation follows, as in onEnded, which only shows a toast.
                MinimizedSearchBar(requestId = id,
                    onOpen = { nav.navigate("offers/$id") { launchSingleTop = true } },
                    onRide = { rideId ->
                        resetMinimizedSearch(container)
                        nav.resetTo("ride/$rideId") },
                    onEnded = { msg ->
                        resetMinimizedSearch(container)
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show() },
                    modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(12.dp))
            }
        }
    }
}
