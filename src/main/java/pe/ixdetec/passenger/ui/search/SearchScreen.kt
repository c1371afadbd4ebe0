/*
 * Lets the user pick one trip point (origin, stop or destination) either by typing a query and
 * tapping a result or by panning a map under a fixed center pin. SearchScreen gets a
 * SearchViewModel for the field, collects its state and shows either the result list or MapPicker,
 * depending on ui.mapMode. Both paths end in done(), which tells the caller whether to request
 * estimates. MapPicker reports the camera center to the view model each time the camera stops, and
 * confirming only finishes when selectMapCenter returns true. Tapping a result's star opens
 * FavoriteDialog, whose label and type go to saveFavorite.
 */
package pe.ixdetec.passenger.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.rememberCameraPositionState
import pe.ixdetec.core.data.model.Place
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RumboListItem
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.map.LIMA
import pe.ixdetec.passenger.trip.PointField
import pe.ixdetec.passenger.ui.common.appContainer

/** Pantalla de búsqueda de un punto del viaje, con elección en mapa. */
@Composable
internal fun SearchScreen(
    field: PointField,
    onBack: () -> Unit,
    onDone: (requestEstimates: Boolean) -> Unit,
) {
    val container = appContainer()
    // The key includes the field, so origin, stop and destination each get a separate view model
    // in the same store instead of sharing one instance and its query and results.
    val vm: SearchViewModel = viewModel(
        key = "search-$field",
        factory = viewModelFactory {
            // The initializer runs only when no view model exists yet for this key; on later
            // recompositions the stored instance is reused, with the container and field it was
            // first built with.
            initializer { SearchViewModel(container, field) }
        },
    )
    val ui by vm.state.collectAsStateWithLifecycle()
    // Holds the place whose favorite dialog is open, and null means no dialog. It is declared
    // outside the mapMode branch, and the dialog is drawn after both branches.
    var favoriteFor by remember { mutableStateOf<Place?>(null) }
    // Estimates are requested only when a destination is chosen and the origin is already set.
    // Choosing an origin gives onDone(false), and choosing a destination with an origin set gives
    // onDone(true).
    val done: () -> Unit = {
        onDone(field == PointField.DESTINATION && vm.originIsSet())
    }

    if (ui.mapMode) {
        val title = when (field) {
            PointField.ORIGIN -> "Punto de recogida"
            PointField.STOP -> "Agregar parada"
            else -> "Destino"
        }
        // Back goes to the list when address search is available; otherwise the map is the only
        // way to pick, so it leaves the screen. Confirm calls done only if selectMapCenter
        // succeeds.
        MapPicker(
            title = title,
            start = vm.near,
            address = ui.mapAddress,
            resolving = ui.resolvingAddress,
            onIdle = vm::onMapIdle,
            onBack = {
                if (container.addressSearch.isAvailable()) vm.setMapMode(false) else onBack()
            },
            onConfirm = { if (vm.selectMapCenter()) done() },
        )
    } else {
        // Enfoca el campo de búsqueda una vez al entrar en la composición.
        val fieldFocus = remember { FocusRequester() }
        // The effect lives in the list branch, so it runs again each time the user comes back from
        // map mode. runCatching keeps a failed requestFocus from throwing out of the effect.
        LaunchedEffect(Unit) { runCatching { fieldFocus.requestFocus() } }

        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding(),
        ) {
            // Barra de búsqueda
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                }
                RumboTextField(
                    value = ui.query,
                    onValueChange = vm::onQuery,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(fieldFocus),
                    placeholder = {
                        Text(
                            when (field) {
                                PointField.ORIGIN -> "¿Dónde te recogemos?"
                                PointField.STOP -> "¿Dónde paras en el camino?"
                                else -> "¿A dónde vamos?"
                            },
                        )
                    },
                    singleLine = true,
                )
            }

            // The bar appears only while ui.loading is true and takes no space otherwise.
            if (ui.loading) LinearProgressIndicator(Modifier.fillMaxWidth())

            // Acceso a la selección en mapa.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { vm.setMapMode(true) }
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Filled.Map,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    "Elegir en el mapa",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            HorizontalDivider()

            // A message, when present, is drawn above the results rather than replacing them.
            ui.message?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            LazyColumn {
                // The headline falls back to the address when the name is blank, so the same
                // address can show on both lines. Tapping a row calls select before done, so the
                // view model holds the choice before the screen reports completion.
                items(ui.results) { place ->
                    RumboListItem(
                        headline = place.name.ifBlank { place.address },
                        supporting = place.address,
                        leading = {
                            Icon(
                                Icons.Filled.Place,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        },
                        trailing = {
                            IconButton(onClick = { favoriteFor = place }) {
                                // The star only opens the favorite dialog. It does not select the
                                // place or close the screen.
                                Icon(
                                    Icons.Filled.StarBorder,
                                    contentDescription = "Guardar como favorito",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        },
                        onClick = { vm.select(place); done() },
                    )
                }
            }
        }
    }

    // Both Cancel and a successful save clear favoriteFor, which removes the dialog and discards
    // its remembered label and type.
    favoriteFor?.let { place ->
        FavoriteDialog(
            place = place,
            onDismiss = { favoriteFor = null },
            onSave = { label, type ->
                vm.saveFavorite(place, label, type)
                favoriteFor = null
            },
        )
    }
}

/** Selección en mapa con pin central fijo; avisa del centro al detenerse la cámara. */
@Composable
private fun MapPicker(
    title: String,
    start: LatLng?,
    address: String?,
    resolving: Boolean,
    onIdle: (LatLng) -> Unit,
    onBack: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The camera starts on start, or on LIMA when start is null, at zoom 16. The builder runs only
    // on first composition, so later changes to start do not move the camera.
    val camera = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(start ?: LIMA, 16f)
    }
    // Notifica el centro al terminar de mover la cámara (y al abrir).
    LaunchedEffect(camera.isMoving) {
        // The effect restarts whenever isMoving flips and reports only when it becomes false.
        // Because the camera is not moving at first, the starting center is also reported as soon
        // as the map opens.
        if (!camera.isMoving) onIdle(camera.position.target)
    }
    Box(Modifier.fillMaxSize()) {
        GoogleMap(
            modifier = Modifier.fillMaxSize(),
            cameraPositionState = camera,
            uiSettings = MapUiSettings(mapToolbarEnabled = false, zoomControlsEnabled = false),
        )
        // Pin central: el ancla inferior del ícono cae en el centro exacto.
        Icon(
            Icons.Filled.Place,
            contentDescription = "Punto seleccionado",
            modifier = Modifier
                .align(Alignment.Center)
                .size(48.dp)
                .offset(y = (-24).dp),
            tint = MaterialTheme.colorScheme.primary,
        )

        // The top card holds back and title, padded below the status bar so it floats over the
        // map.
        Surface(
            modifier = Modifier
                .statusBarsPadding()
                .padding(12.dp),
            shape = MaterialTheme.shapes.medium,
            shadowElevation = 4.dp,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                }
                Text(title, Modifier.padding(end = 16.dp), style = MaterialTheme.typography.titleMedium)
            }
        }

        // The bottom sheet shows the resolved address and the confirm button, padded above the
        // navigation bar.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            shape = MaterialTheme.shapes.extraLarge,
            shadowElevation = 12.dp,
        ) {
            Column(Modifier.navigationBarsPadding().padding(20.dp)) {
                Text(
                    "Mueve el mapa para ubicar el punto",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(6.dp))
                // Shows the resolving text while a lookup is running, otherwise the address, or a
                // dash when there is none yet.
                Text(
                    text = if (resolving) "Buscando dirección…" else address ?: "—",
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                )
                Spacer(Modifier.height(16.dp))
                // Confirm is enabled only when no lookup is pending and an address exists, so the
                // user cannot confirm a center whose address has not resolved.
                PrimaryButton("Confirmar punto", onClick = onConfirm, enabled = !resolving && address != null)
            }
        }
    }
}

/**
 * Asks for a name and a type (home, work or other) for a place and passes both to onSave. Save
 * stays disabled while the name is blank. Because the dialog leaves composition when it closes,
 * each opening starts again with an empty name and type "other".
 */
@Composable
private fun FavoriteDialog(
    place: Place,
    onDismiss: () -> Unit,
    onSave: (String, String) -> Unit,
) {
    var label by remember { mutableStateOf("") }
    var type by remember { mutableStateOf("other") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(label, type) }, enabled = label.isNotBlank()) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Guardar como favorito") },
        text = {
            Column {
                Text(place.address, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(12.dp))
                Row {
                    // Each pair maps the stored type value to the chip's shown name, and a chip is
                    // selected when its value equals type.
                    listOf("home" to "Casa", "work" to "Trabajo", "other" to "Otro").forEach { (value, name) ->
                        BrandChip(
                            label = name,
                            selected = type == value,
                            onClick = {
                                type = value
                                if (label.isBlank() || label in listOf("Casa", "Trabajo")) {
                                    // A chip replaces the name only when it is blank or still a
                                    // preset name, so a typed name survives. For example, with
                                    // "Casa", tapping Trabajo gives "Trabajo" and tapping Otro
                                    // gives ""; with "Gym", tapping Casa keeps "Gym" and only the
                                    // type changes to home.
                                    label = if (value == "other") "" else name
                                }
                            },
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }
                // Input is cut to its first 60 characters on every change, so a longer paste is
                // shortened and not rejected.
                RumboTextField(
                    value = label,
                    onValueChange = { label = it.take(60) },
                    label = { Text("Nombre del favorito") },
                    singleLine = true,
                )
            }
        },
    )
}
