/*
 * Draws a "searching" status card in Compose as a rounded column filled with a brand gradient. The
 * card stacks a header row (pulsing amber dot, status label, optional collapse button), a title
 * row with optional trailing content, caller-supplied extra content, the SearchingRoad scene and a
 * message line. One infinite transition produces the pulse value, which only the ring's graphics
 * layer reads. The motion flag decides whether the ring is composed at all.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.illustration.SearchingRoad
import pe.ixdetec.core.ui.illustration.rememberMotionEnabled
import pe.ixdetec.core.ui.theme.LocalBrand

/**
 * Top-level public colour shared by the pulse ring, the fixed dot and the status text, so all
 * three always match.
 */
val panelAmber = Color(0xFFFBBF24)

/** Panel "buscando": fondo en degradado del header al último color de sky
 *  (o verde por defecto); escena SearchingRoad con vehículo parametrizable.
 *  [status] en ámbar + punto pulsante, [title], [trailing], [extra], [message].
 *
 *  @param onMinimize si no es null muestra un botón de icono en la fila del
 *    estado. */
@Composable
fun SearchingPanel(
    status: String,
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    trailing: @Composable (() -> Unit)? = null,
    extra: @Composable (ColumnScope.() -> Unit)? = null,
    vehicle: String? = null,
    onMinimize: (() -> Unit)? = null,
) {
    val brand = LocalBrand.current
    val motionEnabled = rememberMotionEnabled()
    // The transition keeps running even when motion is off; the pulse value is simply never read
    // then.
    val infinite = rememberInfiniteTransition(label = "buscando")
    // Pulse ramps linearly from 0 to 1 over 1200 ms, then jumps back to 0, since
    // infiniteRepeatable defaults to restart mode.
    val pulse by infinite.animateFloat(
        0f, 1f,
        infiniteRepeatable(tween(1200, easing = LinearEasing)), label = "pulso",
    )
    // Clip comes before background so the gradient takes the shape's corners. The gradient's end
    // colour falls back to the fixed green when sky is null and also when it is an empty list,
    // because lastOrNull returns null there.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.large)
            .background(
                Brush.linearGradient(listOf(brand.header, brand.sky?.lastOrNull() ?: Color(0xFF15803D)))
            )
            .padding(18.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 18dp slot keeps the status text from shifting while the ring scales.
            Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
                // El "anillo" pulsante es motion (el punto fijo se queda):
                // sin motion no se dibuja.
                if (motionEnabled) {
                    // At pulse 0 the scale is 0.5, so the ring is 9dp, the dot's size, at full
                    // alpha. At pulse 1 it reaches 1.4 (about 25dp) at alpha 0, so it grows past
                    // its slot while fading out. The lambda form reads pulse inside the layer
                    // block.
                    Box(
                        Modifier
                            .size(18.dp)
                            .graphicsLayer { scaleX = 0.5f + 0.9f * pulse; scaleY = scaleX; alpha = 1f - pulse }
                            .clip(CircleShape)
                            .background(panelAmber)
                    )
                }
                // Declared after the ring so it is drawn on top of it.
                Box(Modifier.size(9.dp).clip(CircleShape).background(panelAmber))
            }
            Spacer(Modifier.width(8.dp))
            // Weight makes the label take the leftover width, which pushes the optional button to
            // the row's end.
            Text(status, color = panelAmber, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (onMinimize != null) {
                IconButton(onClick = onMinimize, modifier = Modifier.size(40.dp)) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = Color.White)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            // Weight pushes trailing content to the right edge, and bottom alignment lines it up
            // with the title's bottom.
            Text(title, style = MaterialTheme.typography.headlineSmall, color = Color.White, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            trailing?.invoke()
        }
        // Invoked with the Column's own scope, so extra content can use ColumnScope modifiers such
        // as weight or align.
        extra?.invoke(this)
        // Escena de carretera con el vehículo, 76dp de alto.
        SearchingRoad(
            Modifier
                .fillMaxWidth()
                .height(76.dp)
                .padding(vertical = 8.dp),
            vehicle = vehicle,
        )
        // The message uses white at 88% alpha, slightly dimmer than the title.
        Text(message, style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = 0.88f))
    }
}
