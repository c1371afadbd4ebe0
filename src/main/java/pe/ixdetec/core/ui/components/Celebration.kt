/*
 * Shows a full-screen celebration overlay and calls onDone once, either when the confetti timeline
 * ends or when the user taps. One linear progress value drives the confetti positions and the
 * auto-close. A separate spring value scales the popup in, and both start together in a single
 * effect. The confetti layout is built once from a fixed seed, so every showing looks the same.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import pe.ixdetec.core.ui.illustration.rememberMotionEnabled
import pe.ixdetec.core.ui.theme.LocalBrand

/**
 * Celebración declarativa. Confeti "burst" con gravedad física (salida radial + caída acelerada + spin)
 * sobre un `Canvas`, y un popup central con medalla + título + descripción. Auto-cierra (~`durationMs`)
 * y cualquier toque la descarta; sin movimiento no hay confeti y el popup aparece sin animación.
 */
@Composable
fun Celebration(title: String, message: String, onDone: () -> Unit, durationMs: Int = 3400) {
    val brand = LocalBrand.current
    val motion = rememberMotionEnabled()
    val burst = remember { Animatable(0f) }
    // When motion is off this starts at 1, so the popup is fully visible at once and the spring in
    // the effect has nothing to do.
    val pop = remember { Animatable(if (motion) 0f else 1f) }
    // A one-slot array, remembered across recompositions, so the timer and a tap share the same
    // flag and onDone runs at most once.
    val done = remember { booleanArrayOf(false) }
    // Keyed on onDone so a new callback is picked up, while the same done flag is kept.
    val finish = remember(done, onDone) { { if (!done[0]) { done[0] = true; onDone() } } }

    val palette = listOf(brand.action, Color(0xFFFBBF24), Color(0xFFF87171), Color(0xFF60A5FA), Color.White, Color(0xFFA78BFA))
    // Seed 7 makes the pieces identical on every showing. Angles run from -155° to -25°, which
    // points upward because screen y grows downward. Speed is 0.45–1.0, width is 8–16 dp, height
    // is 12–24 dp and spin is -360 to 360 degrees per second. Colors repeat through the six-entry
    // palette.
    val pieces = remember {
        val rnd = Random(7)
        List(80) { i ->
            val angle = Math.toRadians(-90.0 + rnd.nextDouble(-65.0, 65.0)).toFloat()
            Confetti(angle, 0.45f + rnd.nextFloat() * 0.55f, palette[i % palette.size], 8f + rnd.nextFloat() * 8f, 12f + rnd.nextFloat() * 12f, (rnd.nextFloat() * 720f) - 360f)
        }
    }

    // Runs once. The popup spring runs alongside the linear timeline, and finish runs only after
    // the timeline completes. The timeline also runs without motion, so auto-close still happens
    // after durationMs.
    LaunchedEffect(Unit) {
        launch { pop.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 320f)) }
        burst.animateTo(1f, tween(durationMs, easing = LinearEasing))
        finish()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClickLabel = "Continuar") { finish() }
            .semantics { liveRegion = LiveRegionMode.Assertive; contentDescription = "$title. $message" },
        contentAlignment = Alignment.Center,
    ) {
        if (motion) Canvas(Modifier.fillMaxSize()) {
            // Elapsed seconds: with progress 0.5 and 3400 ms, t is 1.7.
            val t = burst.value * durationMs / 1000f
            val origin = Offset(size.width / 2f, size.height * 0.42f)
            // Alpha falls linearly over the last 15% of the timeline. At progress 0.925 it is 0.5.
            val fade = if (burst.value > 0.85f) (1f - burst.value) / 0.15f else 1f
            pieces.forEach { p ->
                val speed = p.speed * size.height * 0.9f
                // The 1.1 factor widens the horizontal spread compared with the vertical one.
                val x = origin.x + cos(p.angle) * speed * t * 1.1f
                val yRadial = origin.y + sin(p.angle) * speed * t
                // Gravity term ½·g·t² with g equal to 0.7 of the height per second squared. After
                // 1 s a piece has dropped 0.35 of the height below its radial path.
                val y = yRadial + size.height * 0.5f * 0.7f * t * t     // gravedad aceleratoria
                // Piece sizes are in dp and are multiplied by density to get pixels.
                val d = density
                // Each piece spins around its own center by spin·t degrees.
                withTransform({ rotate(p.spin * t, Offset(x, y)) }) {
                    drawRect(color = p.color.copy(alpha = fade), topLeft = Offset(x - p.w * d / 2f, y - p.h * d / 2f), size = Size(p.w * d, p.h * d))
                }
            }
        }

        Surface(
            modifier = Modifier.padding(32.dp).graphicsLayer { scaleX = 0.6f + 0.4f * pop.value; scaleY = scaleX; alpha = pop.value.coerceIn(0f, 1f) },
            shape = MaterialTheme.shapes.extraLarge,
            shadowElevation = 12.dp,
        ) {
            Column(Modifier.padding(horizontal = 28.dp, vertical = 26.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    Modifier.size(92.dp).clip(CircleShape).background(Brush.radialGradient(listOf(Color(0xFFFFF3B0), Color(0xFFFBBF24), Color(0xFFD97706)))),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.EmojiEvents, contentDescription = null, tint = Color.White, modifier = Modifier.size(52.dp)) }
                Spacer(Modifier.height(16.dp))
                Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(8.dp))
                Text(message, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * angle is in radians, speed is a fraction of the height per second, w and h are in dp, and spin
 * is in degrees per second.
 */
private class Confetti(val angle: Float, val speed: Float, val color: Color, val w: Float, val h: Float, val spin: Float)
