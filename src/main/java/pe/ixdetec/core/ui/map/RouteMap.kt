/*
 * Draws a Google Map showing a route, its pickup, stop and destination markers, the driver, and
 * nearby cars, and keeps the camera framed on those points. A SheetInset records the pixel height
 * of a sheet that floats over the map. trackSheet writes that height on every resize, and
 * sheetPadding turns it into the PaddingValues that RouteMap takes as contentPadding. Because
 * heightPx is snapshot state, a new sheet height recomposes the padding. The changed padding then
 * restarts RouteMap's framing effect, so the camera re-fits above the sheet.
 */
package pe.ixdetec.core.ui.map

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState

import pe.ixdetec.core.data.model.NearbyCar
import pe.ixdetec.core.util.decodePolyline

/**
 * Initial camera centre, used only when no origin is known on first composition.
 */
val LIMA = LatLng(-12.0464, -77.0428)

/**
 * Mide en px la franja inferior que ocupa la hoja que flota sobre el mapa, para que los
 * controles y el encuadre queden por encima de ella.
 */
class SheetInset { var heightPx by mutableIntStateOf(0) }

/**
 * Keeps one SheetInset across recompositions, so the measured height survives until the sheet is
 * measured again.
 */
@Composable
fun rememberSheetInset(): SheetInset = remember { SheetInset() }

/**
 * Stores only the height; the width of the measured node is ignored.
 */
fun Modifier.trackSheet(inset: SheetInset): Modifier =
    onSizeChanged { inset.heightPx = it.height }

/** Inset superior (top bar) + la altura medida de la hoja inferior en dp, o [fallback] si aún no se midió. */
@Composable
fun SheetInset.sheetPadding(top: Dp, fallback: Dp): PaddingValues {
    // A height of 0 means the sheet has not been measured yet, so fallback is used. For example,
    // 600 px at density 2.0 becomes 300 dp.
    val bottom = if (heightPx > 0) with(LocalDensity.current) { heightPx.toDp() } else fallback
    return PaddingValues(top = top, bottom = bottom)
}

/**
 * Mapa de Google Maps con la ruta, sus marcadores y los autos cercanos.
 *
 *  - [polyline]  trazo codificado de la ruta (si falta o no se puede decodificar, se usa una línea recta de respaldo).
 *  - [origin]/[destination]  marcadores de recogida y destino.
 *  - [driver]  posición del conductor para seguimiento en vivo.
 *  - [showMyLocation]  punto azul de "tu ubicación" (requiere permiso ya concedido).
 *  - [contentPadding]  relleno del mapa; deja los controles por encima de la hoja inferior.
 */
@Composable
fun RouteMap(
    origin: LatLng?,
    destination: LatLng?,
    modifier: Modifier = Modifier,
    polyline: String? = null,
    driver: LatLng? = null,
    showMyLocation: Boolean = false,
    contentPadding: PaddingValues = PaddingValues(),
    stops: List<LatLng> = emptyList(),
    /** Autos disponibles alrededor. */
    cars: List<NearbyCar> = emptyList(),
) {
    // Contexto para pintar los iconos de autos.
    val context = LocalContext.current
    // The initializer runs only once; later changes to origin do not move the camera from here but
    // through the LaunchedEffect below.
    val cameraState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(origin ?: LIMA, 14f)
    }

    // If decoding throws or there is no polyline, the route becomes a straight chain origin,
    // stops, destination. Stops count only when a destination exists, so origin plus two stops and
    // no destination yields a single point and no line.
    val decoded = remember(polyline) { polyline?.let { runCatching { decodePolyline(it) }.getOrNull() } }
    val routePoints = remember(decoded, origin, destination, stops) {
        decoded
            ?: buildList {
                origin?.let(::add)
                if (destination != null) addAll(stops)
                destination?.let(::add)
            }
    }

    // Read here in the composable scope, because MaterialTheme is not read inside the map content
    // lambda.
    val routeColor = MaterialTheme.colorScheme.primary.toArgb()

    // Encuadra toda la ruta (origen + paradas + destino + conductor) en vez de hacer zoom al origen;
    // se vuelve a encuadrar también cuando cambia `contentPadding`.
    LaunchedEffect(origin, destination, driver, contentPadding, stops) {
        // Order does not matter for bounds; the driver is included so live tracking keeps the car
        // in view.
        val pts = listOfNotNull(origin, destination, driver) + if (destination != null) stops else emptyList()
        // Any exception from animate is caught here and never escapes the effect, including the
        // cancellation thrown when a key changes mid-animation.
        runCatching {
            when {
                // 160 is the pixel margin around the bounds and 700 the animation length in
                // milliseconds.
                pts.size >= 2 -> cameraState.animate(
                    CameraUpdateFactory.newLatLngBounds(
                        LatLngBounds.builder().apply { pts.forEach { include(it) } }.build(),
                        160,
                    ),
                    700,
                )
                // With a lone point there are no bounds to fit, so the camera centres on it at a
                // fixed zoom of 15.
                pts.size == 1 -> cameraState.animate(CameraUpdateFactory.newLatLngZoom(pts.first(), 15f), 700)
            }
        }
    }

    val mapProperties = MapProperties(isMyLocationEnabled = showMyLocation)
    val mapUiSettings = MapUiSettings(
        myLocationButtonEnabled = false,
        zoomControlsEnabled = false,
        mapToolbarEnabled = false,
    )

    GoogleMap(
        modifier = modifier,
        cameraPositionState = cameraState,
        properties = mapProperties,
        uiSettings = mapUiSettings,
        contentPadding = contentPadding,
    ) {
        // A single point cannot form a line. The line is dashed whenever it is the straight
        // estimate: no polyline, or one that could not be decoded.
        if (routePoints.size >= 2) {
            Polyline(
                points = routePoints,
                color = Color(routeColor),
                width = 12f,
                // segmentada cuando no hay trazo real (estimación)
                pattern = if (decoded == null) listOf(Dash(30f), Gap(16f)) else null,
            )
        }
        origin?.let {
            // Keyed by position, so a new origin creates a fresh MarkerState instead of moving the
            // old one.
            val ms = remember(it) { MarkerState(position = it) }
            Marker(state = ms, title = "Recogida", icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
        }
        destination?.let {
            val ms = remember(it) { MarkerState(position = it) }
            Marker(state = ms, title = "Destino", icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE))
        }
        // Autos disponibles alrededor: planos (flat), anclados al centro y rotados según el heading.
        // `key(car.key)` mantiene la identidad entre recomposiciones; el LaunchedEffect mueve el mismo
        // marcador cuando cambia la posición.
        cars.forEach { car ->
            key(car.key) {
                val pos = LatLng(car.lat, car.lng)
                // Unkeyed remember inside key(car.key) keeps one state per car, so later positions
                // reach it through the effect below rather than recreating the marker.
                val ms = remember { MarkerState(position = pos) }
                LaunchedEffect(pos) { ms.position = pos }
                // The icon is rebuilt only when the category changes, and a missing heading draws
                // the car unrotated.
                Marker(
                    state = ms,
                    title = "Auto disponible",
                    flat = true,
                    anchor = Offset(0.5f, 0.5f),
                    icon = remember(car.category) { CarMarkers.descriptor(context, car.category) },
                    rotation = car.heading?.toFloat() ?: 0f,
                )
            }
        }
        // Stops appear only with a destination, matching the routePoints rule, and are labelled
        // from 1.
        if (destination != null) stops.forEachIndexed { i, p ->
            val ms = remember(p) { MarkerState(position = p) }
            Marker(
                state = ms,
                title = "Parada ${i + 1}",
                icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW),
            )
        }
        // Each new driver position creates a new MarkerState, so the marker jumps rather than
        // being moved in place.
        driver?.let {
            val ms = remember(it) { MarkerState(position = it) }
            Marker(state = ms, title = "Tu conductor", icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
        }
    }
}
