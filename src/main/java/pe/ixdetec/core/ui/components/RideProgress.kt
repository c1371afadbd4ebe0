/*
 * Draws a ride or delivery progress card from a status string. `lookFor` gives the colours,
 * `stepOf` gives the step index, and the status also picks the badge icon. `RideProgress` animates
 * the colours toward the current look and shows a badge with the headline. When the status is
 * known, it adds a four-capsule bar and the step labels. The whole card is exposed to
 * accessibility as a single polite live-region sentence. `PulsingBadge` and `Steps` each check
 * `rememberMotionEnabled()` and switch between animated and still drawing.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.illustration.rememberMotionEnabled

// Colores de cada etapa: superficie, acento, contenido sobre el acento y texto.
// El `accent`/`onAccent` son del ESTADO y le pintan la píldora.
private fun lookFor(status: String): StatusLook = when (status) {
    "driver_assigned" -> StatusLook(Color(0xFFDBEAFE), Color(0xFF2563EB), Color.White, Color(0xFF1E3A8A))
    "driver_en_route" -> StatusLook(Color(0xFFDCFCE7), Color(0xFF16A34A), Color.White, Color(0xFF14532D))
    "driver_arrived" -> StatusLook(Color(0xFFFEF3C7), Color(0xFFF59E0B), Color(0xFF111418), Color(0xFF78350F))
    "in_progress" -> StatusLook(Color(0xFF14532D), Color(0xFF22C55E), Color(0xFF111418), Color.White)
    "completed" -> StatusLook(Color(0xFFDCFCE7), Color(0xFF16A34A), Color.White, Color(0xFF14532D))
    else -> StatusLook(Color(0xFFF2F3F5), Color(0xFF5F6670), Color.White, Color(0xFF111418))
}

/**
 * Maps each known status to a zero-based step, and anything else to -1. "completed" gives 4, one
 * past the last capsule, so all four capsules and labels show as done and no label is bold.
 */
private fun stepOf(status: String): Int = when (status) {
    "driver_assigned" -> 0
    "driver_en_route" -> 1
    "driver_arrived" -> 2
    "in_progress" -> 3
    "completed" -> 4
    else -> -1
}

/**
 * Progreso del viaje en cuatro pasos. La superficie entera cambia de color con
 * la etapa para que se lea de un vistazo.
 *
 * Se anuncia como UNA frase ("Va en camino. Paso 2 de 4") y no como cuatro
 * puntitos sin etiqueta: la liveRegion le habla cuando cambia.
 *
 * @param vehicleCode vehículo pedido: mientras no haya un ícono propio de la
 *   etapa, se muestra el de ESE vehículo. `isParcel` cambia las etiquetas de
 *   los pasos por las del mandado.
 */
@Composable
fun RideProgress(
    status: String,
    headline: String,
    modifier: Modifier = Modifier,
    isParcel: Boolean = false,
    vehicleCode: String? = null,
) {
    // An unrecognised status gets the neutral `else` look rather than an error, so a new server
    // status still renders.
    val look = lookFor(status)
    // Los colores se mezclan, no parpadean: en un cambio de etapa el usuario
    // registra "algo cambió" sin leer el titular.
    val surface by animateColorAsState(look.surface, tween(500), label = "surface")
    // Surface, accent and text share the same 500 ms tween, so they blend in step. `onAccent` is
    // read directly from `look`, so the icon tint switches at once.
    val accent by animateColorAsState(look.accent, tween(500), label = "accent")
    val text by animateColorAsState(look.text, tween(500), label = "text")

    val step = stepOf(status)
    // Each label list has exactly four entries, one per capsule, so a label's index lines up with
    // the `step` value used to bold and dim it.
    val labels = if (isParcel) {
        listOf("Aceptado", "Va a recoger", "Recogiendo", "En camino")
    } else {
        listOf("Aceptado", "En camino", "Llegó", "En viaje")
    }
    // Only the assigned, arrived and completed states have a fixed icon. The en-route, in-progress
    // and unknown states all fall back to `vehicleIcon(vehicleCode)`.
    val icon = when (status) {
        "driver_assigned" -> Icons.Filled.CheckCircle
        "driver_arrived" -> Icons.Filled.NotificationsActive
        "completed" -> Icons.Filled.Flag
        else -> vehicleIcon(vehicleCode)
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                // Polite mode lets the screen reader announce a changed description once the
                // current speech ends, rather than interrupting it.
                liveRegion = LiveRegionMode.Polite
                // The step number is clamped into 1..4. Step 1 reads "Paso 2 de 4". "completed"
                // (4) becomes 5, which is clamped to 4. An unknown status (-1) becomes 0, which is
                // clamped to 1.
                contentDescription = "$headline. Paso ${(step + 1).coerceIn(1, 4)} de 4"
            },
        shape = MaterialTheme.shapes.large,
        color = surface,
        shadowElevation = 2.dp,
    ) {
        Column(
            // El mismo mensaje completo lo da el contenedor (content description)
            // y los hijos lo reanunciarían por separado.
            modifier = Modifier
                .padding(16.dp)
                .clearAndSetSemantics { },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // `moving` only enables the icon sway and `urgent` only speeds up and brightens
                // the halo. Both are derived here from the raw status, not from `step`.
                PulsingBadge(
                    icon,
                    accent,
                    look.onAccent,
                    moving = status == "driver_en_route" || status == "in_progress",
                    urgent = status == "driver_arrived",
                )
                Spacer(Modifier.width(14.dp))
                // The animation is keyed on the headline text, so it runs only when the wording
                // changes. The new title fades in while rising from a third of its height below,
                // and the old one fades out while rising a third upward.
                AnimatedContent(
                    targetState = headline,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        (fadeIn(tween(300)) + slideInVertically { it / 3 }) togetherWith
                            (fadeOut(tween(200)) + slideOutVertically { -it / 3 })
                    },
                    label = "headline",
                ) { title ->
                    Text(
                        title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.ExtraBold,
                        color = text,
                    )
                }
            }
            // Unknown statuses (-1) skip the capsules and labels entirely and show only the badge
            // and headline.
            if (step >= 0) {
                Spacer(Modifier.height(14.dp))
                Steps(step = step, accent = accent, text = text)
                Spacer(Modifier.height(6.dp))
                // Cada paso lleva su palabra visible: que las cápsulas hablen
                // por ellas mismas, no obliguen a adivinar el verbo.
                Row {
                    // Labels at or before `step` are fully opaque and later ones are drawn at 60%
                    // alpha. Only the label whose index equals `step` is extra bold.
                    labels.forEachIndexed { i, label ->
                        Text(
                            label,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = if (i == step) FontWeight.ExtraBold else FontWeight.Medium,
                            // Los pasos ya recorridos / en curso se ven completos;
                            // los que faltan se atenúan para que el avance cuente.
                            color = text.copy(alpha = if (i <= step) 1f else 0.6f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Placa de la etapa con su ícono. Detrás pulsa un halo (más rápido y más
 * opaco en 'llegó') y el ícono se mece de lado a lado mientras el vehículo se
 * mueve. Sin animaciones -> ícono quieto, sin halo.
 */
@Composable
private fun PulsingBadge(icon: ImageVector, accent: Color, onAccent: Color, moving: Boolean, urgent: Boolean) {
    // The infinite transition and its two animations are created whether or not motion is on. This
    // keeps the composable's remembered calls the same on every recomposition. `motion` only
    // decides whether their values are used.
    val motion = rememberMotionEnabled()
    val transition = rememberInfiniteTransition(label = "badge")
    // Dos movimientos distintos: el 'pulso' del halo y el empuje del ícono.
    val pulse by transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(animation = tween(if (urgent) 900 else 1600, easing = LinearEasing)),
        label = "ring",
    )
    // `drive` swings from -1 to 1 and back, 700 ms each way, independently of the halo pulse.
    val drive by transition.animateFloat(
        -1f,
        1f,
        infiniteRepeatable(animation = tween(700, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Reverse),
        label = "nudge",
    )
    Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
        if (motion) {
            // El 'llegó' pulsa más rápido y más opaco; en las demás etapas
            // basta un halo sutil.
            Box(
                Modifier
                    .size(52.dp)
                    .graphicsLayer {
                        // The halo scale runs from 0.8 to 1.3 of 52 dp, so at the end of a cycle
                        // it extends past the badge box. At pulse 0.5 the scale is 1.05.
                        scaleX = 0.8f + 0.5f * pulse
                        scaleY = 0.8f + 0.5f * pulse
                        // Opacity falls to zero as the ring reaches full size, so the restart back
                        // to the small ring is not visible. For example, at pulse 0.5 the opacity
                        // is 0.35 when urgent and 0.225 otherwise.
                        alpha = (1f - pulse) * (if (urgent) 0.7f else 0.45f)
                    }
                    .clip(CircleShape)
                    .background(accent),
            )
        }
        Box(
            Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(accent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon,
                contentDescription = null, // el significado va en el headline
                modifier = Modifier
                    .size(24.dp)
                    // Vaivén de 3 dp a cada lado mientras el vehículo avanza.
                    .graphicsLayer { if (motion && moving) translationX = drive * 3.dp.toPx() },
                tint = onAccent,
            )
        }
    }
}

/**
 * Cuatro cápsulas. Las recorridas van llenas en el acento; la actual lleva un
 * barrido que corre (o un 60% quieto sin animaciones); las futuras sólo
 * muestran la pista tenue. `text` sale del panel para que la pista se lea en
 * la superficie de color.
 */
@Composable
private fun Steps(step: Int, accent: Color, text: Color) {
    // The sweep restarts from 0.15 rather than 0, so the current capsule never looks empty at the
    // start of a cycle.
    val motion = rememberMotionEnabled()
    val sweep by rememberInfiniteTransition(label = "steps").animateFloat(
        0.15f,
        1f,
        infiniteRepeatable(animation = tween(1400, easing = FastOutSlowInEasing), repeatMode = RepeatMode.Restart),
        label = "fill",
    )
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        repeat(4) { i ->
            val fill = when {
                i < step -> 1f // recorrida
                // For example, with step 2 and motion on, capsules 0 and 1 are full, capsule 2
                // sweeps, and capsule 3 keeps only its faint track. With motion off, capsule 2 is
                // fixed at 60%.
                i == step -> if (motion) -1f else 0.6f // en curso: barrido (o 60% quieto)
                else -> 0f // futura
            }
            // The track is the panel's text colour at 15% alpha, so it stays visible on every
            // stage surface, light or dark.
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(text.copy(alpha = 0.15f)),
            ) {
                // Future capsules draw no fill box at all, only the track behind.
                if (fill != 0f) {
                    Box(
                        Modifier
                            .fillMaxHeight()
                            .fillMaxWidth()
                            // scaleX sobre un origen a la izquierda: crece hacia
                            // la derecha sin medir el ancho del padre.
                            .graphicsLayer {
                                // The marker -1 selects the animated `sweep`. Full capsules get a
                                // scale of 1, and the still current capsule gets 0.6 of the track
                                // width.
                                scaleX = if (fill < 0f) sweep else fill
                                transformOrigin = TransformOrigin(0f, 0.5f)
                            }
                            .background(accent),
                    )
                }
            }
        }
    }
}
