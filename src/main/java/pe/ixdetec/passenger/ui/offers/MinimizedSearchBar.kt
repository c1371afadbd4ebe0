/*
 * Shows a tappable, collapsed bar for one ride request that is still searching, watching that
 * request through a view model tied to its id. Each new request value runs one effect: it hands
 * off to tracking when a ride exists, reports a cancelled or expired search with a message, or
 * plays an alert when the offer count rises. The offer count also sets the bar colour, whether the
 * dot pulses and both text lines. The surface is a polite live region, so accessibility services
 * announce text changes, and tapping it calls onOpen.
 */
package pe.ixdetec.passenger.ui.offers

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.ui.chat.playAlert
import pe.ixdetec.core.ui.components.panelAmber
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.appContainer

/** Barra mínima de una búsqueda en curso. Cambia de color al haber ofertas y suena una alerta con cada oferta nueva; al pulsarla vuelve a abrir la búsqueda. Al tener viaje, pasa al seguimiento; si se cancela o caduca, avisa con un mensaje. */
@Composable
fun MinimizedSearchBar(
    requestId: Long,
    onOpen: () -> Unit,
    onRide: (Long) -> Unit,
    onEnded: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val container = appContainer()
    // The key includes requestId so each request gets its own view model. Without it, a later
    // request would reuse the first request's model and its stream.
    val vm: MinimizedSearchViewModel = viewModel(key = "minimized-$requestId") {
        MinimizedSearchViewModel(container, requestId)
    }
    val request by vm.request.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // A request that is not loaded yet, or has no offers list, counts as zero offers.
    val offers = request?.offers?.size ?: 0
    // The value -1 means no count has been recorded yet, so the first value only sets a baseline
    // and stays silent. It resets when requestId changes. For example, a first value with 2 offers
    // sets seen to 2 with no sound, and a later value with 3 offers plays the alert and sets seen
    // to 3.
    var seen by remember(requestId) { mutableIntStateOf(-1) }

    // Efectos a partir del request: viaje → seguimiento; caducada/cancelada → aviso; oferta nueva → sonido.
    LaunchedEffect(request) {
        // The effect restarts for every new request value and does nothing while the request is
        // null.
        val r = request ?: return@LaunchedEffect
        val rideId = r.rideId
        // The ride check comes first, so a request with a rideId goes to tracking whatever its
        // status is. Statuses other than the two named ones fall through to offer counting. A drop
        // in offers lowers seen without a sound, so a later rise alerts again.
        when {
            rideId != null -> onRide(rideId)
            r.status == "cancelled" -> onEnded("La búsqueda se canceló.")
            r.status == "expired" -> onEnded("Nadie aceptó a tiempo. Prueba subiendo un poco el precio.")
            else -> { if (seen >= 0 && offers > seen) playAlert(context); seen = offers }
        }
    }

    val pulse = rememberInfiniteTransition(label = "pulso")
    // Alpha moves from 1 to 0.25 over 700 ms and then reverses, without end. It runs even when
    // offers exist, but the dot ignores it then.
    val dotAlpha by pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(700), repeatMode = RepeatMode.Reverse),
        label = "pulso",
    )

    val hasOffers = offers > 0
    // El punto late mientras se busca y queda fijo al haber ofertas; el color pasa a primary
    // al entrar la primera oferta.
    Surface(
        onClick = onOpen,
        shape = MaterialTheme.shapes.large,
        color = if (hasOffers) MaterialTheme.colorScheme.primary else LocalBrand.current.header,
        shadowElevation = 12.dp,
        modifier = modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With offers, alpha is fixed at 1, so the dot stops pulsing.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .alpha(if (hasOffers) 1f else dotAlpha)
                    .clip(CircleShape)
                    .background(panelAmber),
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the text take all remaining width, which keeps the arrow at the end.
            // The subtitle is cut to one line with an ellipsis.
            Column(Modifier.weight(1f)) {
                // One offer gives the singular text, more than one gives the plural text with the
                // count, and zero says the search is ongoing.
                Text(
                    if (offers == 1) "¡Tienes 1 oferta!" else if (offers > 1) "¡Tienes $offers ofertas!" else "Buscando conductores…",
                    color = Color.White,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
                // Without offers, the subtitle shows the offered fare and destination once the
                // request is loaded, and a generic prompt before that.
                Text(
                    if (hasOffers) "Toca para elegir a tu conductor" else request?.let { "Tu precio ${soles(it.offeredFare)} · ${it.destination.address}" } ?: "Toca para ver tu solicitud",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = "Abrir la búsqueda", tint = Color.White)
        }
    }
}
