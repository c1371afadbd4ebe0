/*
 * The passenger's home: a full-screen map with nearby cars under a bottom sheet that shows the
 * pickup point, the "¿A dónde vamos?" search entry and the saved addresses. A side drawer leads to
 * history, profile, intercity trips, parcels, departures and driver mode. On entry it refreshes the
 * backend state (which may redirect to an open search or an active ride), asks for the location
 * permission and locates the passenger; nearby cars reload whenever the pickup or the fix moves.
 */
package pe.ixdetec.passenger.ui.home

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.model.SavedAddress
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.ui.map.RouteMap
import pe.ixdetec.core.ui.map.rememberSheetInset
import pe.ixdetec.core.ui.map.sheetPadding
import pe.ixdetec.core.ui.map.trackSheet
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.passenger.trip.PointField
import pe.ixdetec.passenger.ui.common.appContainer

private val LOCATION_PERMISSIONS = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Ubicación y, desde Android 13, notificaciones: sin ese permiso no llega ningún aviso del viaje. */
private val HOME_PERMISSIONS: Array<String> = buildList {
    addAll(LOCATION_PERMISSIONS)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
}.toTypedArray()

/** Inicio del pasajero: mapa con autos cercanos, recogida, búsqueda de destino y menú lateral. */
@Composable
internal fun HomeScreen(
    onLocation: (PointField) -> Unit,
    onContinueConfirm: () -> Unit,
    onOffers: (requestId: Long) -> Unit,
    onRide: (rideId: Long) -> Unit,
    onHistory: () -> Unit,
    onProfile: () -> Unit,
    onIntercity: () -> Unit,
    onMyIntercity: () -> Unit,
    onParcels: () -> Unit,
    onDepartures: () -> Unit,
    onDriverMode: () -> Unit,
) {
    val container = appContainer()
    val vm: HomeViewModel = viewModel { HomeViewModel(container) }
    val state by vm.state.collectAsStateWithLifecycle()
    val draft by vm.draft.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Permiso de ubicación: con cualquiera de los dos (preciso o aproximado) se ubica. El de
    // notificaciones va en la misma solicitud y no decide nada aquí.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        if (LOCATION_PERMISSIONS.any { granted[it] == true }) vm.locate() else vm.permissionDenied()
    }
    // The permission is asked once; later entries only locate, and locate explains a missing one.
    var asked by rememberSaveable { mutableStateOf(false) }

    // Each entry to home re-reads the backend state, so an open search or ride redirects.
    LaunchedEffect(Unit) {
        vm.refresh()
        if (container.location.hasPermission() || asked) vm.locate()
        else {
            asked = true
            permission.launch(HOME_PERMISSIONS)
        }
    }
    // The cars follow the pickup point, or the GPS fix while there is none.
    LaunchedEffect(draft.origin, state.myLocation) { vm.loadCars() }
    // The redirect is consumed before navigating, so it fires only once.
    LaunchedEffect(state.redirect) {
        when (val r = state.redirect) {
            is Redirect.Offers -> { vm.consumeRedirect(); onOffers(r.requestId) }
            is Redirect.Ride -> { vm.consumeRedirect(); onRide(r.rideId) }
            null -> Unit
        }
    }

    // Close the drawer first, then leave.
    val fromDrawer: (() -> Unit) -> Unit = { go ->
        scope.launch { drawerState.close() }
        go()
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Row(Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(name = state.user?.name.orEmpty(), url = state.user?.avatarUrl, size = 52.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(state.user?.name ?: "Hola", style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                DrawerItem(Icons.Outlined.History, "Mis viajes") { fromDrawer(onHistory) }
                DrawerItem(Icons.Outlined.Person, "Perfil") { fromDrawer(onProfile) }
                DrawerItem(Icons.Outlined.Route, "A otra ciudad") { fromDrawer(onIntercity) }
                DrawerItem(Icons.Outlined.EventAvailable, "Mis viajes interciudad") { fromDrawer(onMyIntercity) }
                DrawerItem(Icons.Outlined.Inventory2, "Encomiendas") { fromDrawer(onParcels) }
                DrawerItem(Icons.Outlined.Groups, "Salidas compartidas") { fromDrawer(onDepartures) }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                // Modo conductor.
                Surface(
                    onClick = {
                        scope.launch { drawerState.close() }
                        onDriverMode()
                    },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                ) {
                    // spacedBy(8.dp) puts the gap between the children, so no Spacer is needed.
                    Row(
                        modifier = Modifier.padding(horizontal = 16.dp).height(56.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The tint is read from the brand's header colour during composition, and a
                        // null description keeps the icon decorative.
                        Icon(
                            Icons.Outlined.DirectionsCar,
                            contentDescription = null,
                            tint = LocalBrand.current.header
                        )
                        // labelLarge keeps this label smaller than the search title.
                        Text(
                            "Conducir",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        },
    ) {
        val sheet = rememberSheetInset()
        Box(Modifier.fillMaxSize()) {
            RouteMap(
                origin = draft.origin?.let { LatLng(it.lat, it.lng) } ?: state.myLocation,
                destination = null,
                modifier = Modifier.fillMaxSize(),
                showMyLocation = state.myLocation != null,
                contentPadding = sheet.sheetPadding(top = 60.dp, fallback = 300.dp),
                cars = state.cars,
            )
            // Menú lateral.
            Surface(
                onClick = { scope.launch { drawerState.open() } },
                shape = MaterialTheme.shapes.extraLarge,
                shadowElevation = 4.dp,
                modifier = Modifier.statusBarsPadding().padding(16.dp).size(48.dp),
            ) { Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.Menu, "Menú") } }
            // Volver a ubicarme.
            Surface(
                onClick = vm::locate,
                shape = MaterialTheme.shapes.extraLarge,
                shadowElevation = 4.dp,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(16.dp).size(48.dp),
            ) { Box(contentAlignment = Alignment.Center) { Icon(Icons.Filled.MyLocation, "Mi ubicación") } }

            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().trackSheet(sheet),
                shape = MaterialTheme.shapes.extraLarge,
                shadowElevation = 16.dp,
            ) {
                Column(
                    Modifier.navigationBarsPadding().padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Recogida: toca para cambiarla.
                    Surface(
                        onClick = { onLocation(PointField.ORIGIN) },
                        shape = MaterialTheme.shapes.medium,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Place, null, tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text("Recogida", style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(
                                    draft.origin?.address
                                        ?: if (state.locating) "Buscando tu ubicación…" else "Elige el punto de recogida",
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                if (draft.originImprecise) {
                                    Text("Ubicación aproximada: confirma el punto.",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                    if (state.locating) LinearProgressIndicator(Modifier.fillMaxWidth())
                    state.locationError?.let {
                        Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
                    }

                    // Buscador de destino.
                    Surface(
                        onClick = { onLocation(PointField.DESTINATION) },
                        shape = MaterialTheme.shapes.large,
                        shadowElevation = 2.dp,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Vertical padding of 12dp makes this row taller than the driving row, which
                        // has only horizontal padding.
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A null content description makes the icon decorative, so
                            // accessibility services read only the title.
                            Icon(Icons.Filled.Search, null)
                            // A fixed 12dp gap sits between the icon and the title, while the
                            // driving row uses spacedBy instead.
                            Spacer(Modifier.width(12.dp))
                            // Bold overrides the weight from titleLarge but keeps its size.
                            Text(
                                "¿A dónde vamos?",
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }

                    // Direcciones guardadas: un toque las pone como destino.
                    if (state.addresses.isNotEmpty()) {
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            items(state.addresses, key = { it.id }) { a ->
                                AssistChip(
                                    onClick = {
                                        vm.chooseSaved(a)
                                        if (draft.origin != null) onContinueConfirm() else onLocation(PointField.ORIGIN)
                                    },
                                    label = { Text(a.label, maxLines = 1) },
                                    leadingIcon = { Icon(savedIcon(a), null, Modifier.size(18.dp)) },
                                )
                            }
                        }
                    }

                    // A destination already in the draft (e.g. after going back) can be confirmed.
                    draft.destination?.let { dest ->
                        if (draft.origin != null) {
                            TextButton(onClick = onContinueConfirm, contentPadding = PaddingValues(0.dp)) {
                                Text("Continuar a ${dest.address}", maxLines = 1, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }

                    state.error?.let {
                        Text(it, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

@Composable
private fun DrawerItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(label) },
        icon = { Icon(icon, null) },
        selected = false,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
    )
}

/** Icono según el tipo de dirección guardada. */
private fun savedIcon(a: SavedAddress): ImageVector = when (a.type) {
    "home" -> Icons.Outlined.Home
    "work" -> Icons.Outlined.Work
    else -> Icons.Outlined.Place
}
