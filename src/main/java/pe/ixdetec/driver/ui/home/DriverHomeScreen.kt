/*
 * The driver's home over one DriverHomeViewModel: an online switch, shortcuts to intercity,
 * earnings, account and passenger mode, and three tabs (requests as a list or a map, performance,
 * wallet). Going online first asks for the location permission, then calls setOnline and starts
 * DriverLocationService when the server confirms; going offline stops it. A tapped request opens
 * RequestDetailSheet. When the view model reports a current ride, the screen hands its id to
 * onRide and consumes it.
 */
package pe.ixdetec.driver.ui.home

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.map.RouteMap
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.durationLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.driver.driverContainer
import pe.ixdetec.driver.location.BackgroundWork
import pe.ixdetec.driver.location.DriverLocationService
import pe.ixdetec.driver.ui.performance.PerformanceTab
import pe.ixdetec.driver.ui.wallet.WalletTab

/** Location for the service, plus the ongoing notification where Android asks for it (API 33+). */
private val ONLINE_PERMISSIONS: Array<String> = buildList {
    add(Manifest.permission.ACCESS_FINE_LOCATION)
    add(Manifest.permission.ACCESS_COARSE_LOCATION)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

@Composable
fun DriverHomeScreen(
    onRide: (Long) -> Unit,
    onEarnings: () -> Unit,
    onAccount: () -> Unit,
    onIntercity: () -> Unit,
    onPassengerMode: () -> Unit,
) {
    val c = driverContainer()
    val vm: DriverHomeViewModel = viewModel { DriverHomeViewModel(c) }
    val state by vm.state.collectAsStateWithLifecycle()
    val myLocation by vm.myLocation.collectAsStateWithLifecycle()
    val locationError by vm.locationError.collectAsStateWithLifecycle()
    val cars by vm.cars.collectAsStateWithLifecycle()
    val context = LocalContext.current

    var tab by rememberSaveable { mutableStateOf(DriverTab.REQUESTS) }
    var showMap by rememberSaveable { mutableStateOf(false) }
    var selectedId by rememberSaveable { mutableStateOf<Long?>(null) }
    var batteryAsked by rememberSaveable { mutableStateOf(false) }

    // Viaje en curso (oferta aceptada o viaje ya abierto): se entra a él.
    LaunchedEffect(state.activeRideId) {
        val id = state.activeRideId ?: return@LaunchedEffect
        if (state.activeRideWon) Toast.makeText(context, "¡El pasajero aceptó tu oferta!", Toast.LENGTH_SHORT).show()
        vm.consumeActiveRide()
        onRide(id)
    }

    // Online on the server (also after the app was closed): the location service must run.
    LaunchedEffect(state.isOnline) {
        if (state.isOnline && c.location.hasPermission()) DriverLocationService.start(context)
    }

    val onlinePermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        if (c.location.hasPermission()) {
            vm.setOnline(true) { online -> if (online) DriverLocationService.start(context) }
        } else {
            vm.notify("Activa el permiso de ubicación para conectarte y recibir solicitudes.")
        }
    }
    val toggleOnline: (Boolean) -> Unit = { on ->
        if (on) onlinePermission.launch(ONLINE_PERMISSIONS)
        else vm.setOnline(false) { online -> if (!online) DriverLocationService.stop(context) }
    }

    // Autos cercanos, mientras se ve el mapa.
    LaunchedEffect(tab, showMap) {
        if (tab == DriverTab.REQUESTS && showMap) {
            while (isActive) {
                vm.loadCars()
                delay(10_000)
            }
        }
    }

    Scaffold(
        topBar = {
            HomeHeader(
                online = state.isOnline,
                toggling = state.togglingOnline,
                leaving = state.leaving,
                onToggle = toggleOnline,
                onIntercity = onIntercity,
                onEarnings = onEarnings,
                onAccount = onAccount,
                onPassengerMode = {
                    vm.leaveToPassenger {
                        DriverLocationService.stop(context)
                        onPassengerMode()
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                DriverTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            when (tab) {
                DriverTab.REQUESTS -> {
                    // Avisos: error, saldo, GPS rezagado, restricción de batería.
                    Column(
                        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (selectedId == null) {
                            ErrorBanner(state.error)
                            state.info?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }
                        }
                        if (!state.canWork) {
                            Notice("Recarga tu cartera para aceptar viajes.", "Recargar") { tab = DriverTab.WALLET }
                        }
                        if (state.waitingGps) {
                            Notice("Esperando tu ubicación GPS. Revisa que la ubicación esté activada.", "Activar ubicación") {
                                BackgroundWork.openLocationSettings(context)
                            }
                        }
                        if (state.isOnline) {
                            locationError?.let { Notice(it, null) {} }
                            val restricted = remember(state.isOnline) { BackgroundWork.isRestricted(context) }
                            if (restricted && !batteryAsked) {
                                Notice(
                                    "Para seguir recibiendo solicitudes con la pantalla apagada, quita la restricción de batería.",
                                    "Permitir",
                                ) { batteryAsked = true; BackgroundWork.requestUnrestricted(context) }
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            BrandChip(label = "Lista", selected = !showMap, onClick = { showMap = false })
                            BrandChip(label = "Mapa", selected = showMap, onClick = { showMap = true }, leadingIcon = Icons.Outlined.Map)
                        }
                    }
                    if (showMap) {
                        RouteMap(
                            origin = null,
                            destination = null,
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            driver = myLocation,
                            showMyLocation = c.location.hasPermission(),
                            cars = cars,
                        )
                        Text(
                            "${state.visibleRequests.size} solicitudes cerca · ver lista",
                            modifier = Modifier.fillMaxWidth().clickable { showMap = false }.padding(16.dp),
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                        )
                    } else {
                        RequestList(
                            requests = state.visibleRequests,
                            online = state.isOnline,
                            onOpen = { selectedId = it.id },
                            onDismiss = { vm.dismiss(it.id) },
                        )
                    }
                }
                DriverTab.PERFORMANCE -> PerformanceTab()
                DriverTab.WALLET -> WalletTab(onRecharged = vm::refreshProfile)
            }
        }
    }

    // Ficha de la solicitud elegida; se cierra sola si la solicitud ya no está.
    state.requests.firstOrNull { it.id == selectedId }?.let { req ->
        RequestDetailSheet(
            req = req,
            busy = state.busyRequestId == req.id,
            canWork = state.canWork,
            error = state.error,
            info = state.info,
            paymentPrefs = c.paymentPrefs,
            onOffer = { vm.offer(req, it) },
            onWithdraw = { vm.withdraw(it, req.id) },
            onRecharge = { selectedId = null; tab = DriverTab.WALLET },
            onDismiss = { selectedId = null },
        )
    }
}

@Composable
private fun HomeHeader(
    online: Boolean,
    toggling: Boolean,
    leaving: Boolean,
    onToggle: (Boolean) -> Unit,
    onIntercity: () -> Unit,
    onEarnings: () -> Unit,
    onAccount: () -> Unit,
    onPassengerMode: () -> Unit,
) {
    val brand = LocalBrand.current
    Surface(color = brand.header, contentColor = brand.onHeader) {
        Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        if (online) "Conectado" else "Desconectado",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    Text(
                        when {
                            leaving -> "Desconectando…"
                            online -> "Recibiendo solicitudes cerca de ti"
                            else -> "Conéctate para recibir solicitudes"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Switch(checked = online, onCheckedChange = onToggle, enabled = !toggling && !leaving)
            }
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                HeaderAction(Icons.Outlined.Route, "Interprovincial", onIntercity)
                HeaderAction(Icons.Outlined.Payments, "Ganancias", onEarnings)
                HeaderAction(Icons.Outlined.AccountCircle, "Mi cuenta", onAccount)
                HeaderAction(Icons.Outlined.Person, "Modo pasajero", onPassengerMode, enabled = !leaving)
            }
        }
    }
}

@Composable
private fun HeaderAction(icon: ImageVector, text: String, onClick: () -> Unit, enabled: Boolean = true) {
    TextButton(onClick = onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 8.dp)) {
        Icon(icon, contentDescription = null, tint = LocalBrand.current.onHeader, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, color = LocalBrand.current.onHeader)
    }
}

/** Aviso con una acción opcional. */
@Composable
private fun Notice(text: String, action: String?, onAction: () -> Unit) {
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
            action?.let { TextButton(onClick = onAction) { Text(it) } }
        }
    }
}

@Composable
private fun RequestList(
    requests: List<RideRequestDto>,
    online: Boolean,
    onOpen: (RideRequestDto) -> Unit,
    onDismiss: (RideRequestDto) -> Unit,
) {
    if (requests.isEmpty()) {
        Text(
            if (online) "Buscando solicitudes cerca de ti…" else "Estás desconectado. Conéctate para ver solicitudes.",
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(requests, key = { it.id }) { req -> RequestCard(req, { onOpen(req) }, { onDismiss(req) }) }
    }
}

@Composable
private fun RequestCard(req: RideRequestDto, onOpen: () -> Unit, onDismiss: () -> Unit) {
    val myOffer = req.offers.firstOrNull { it.status == "pending" }
    RumboCard(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    if (req.isParcel) "Encomienda" else (req.passenger?.name ?: "Pasajero"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Text(req.origin.address, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text("→ ${req.destination.address}", style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(
                        req.distanceToPickupM?.let { "Recojo a ${distanceLabel(it)}" },
                        "Viaje ${distanceLabel(req.distanceM)} · ${durationLabel(req.durationS)}",
                    ).joinToString(" · "),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(soles(req.offeredFare), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                PaymentTag(req.paymentMethod)
            }
        }
        myOffer?.let {
            Text(
                "Ofertaste ${soles(it.price)} · esperando al pasajero",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onDismiss) { Text("Ocultar") }
            TextButton(onClick = onOpen) { Text("Ver solicitud") }
        }
    }
}
