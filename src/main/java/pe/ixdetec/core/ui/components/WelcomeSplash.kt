/*
 * Shows a full-screen welcome splash: a driving scene whose progress is animated, with the brand
 * mark, title and optional slogan fading in below it, and then calls onFinished. A single effect
 * drives the timeline, and a tap anywhere can end it early. Both paths share a one-shot flag, so
 * the callback fires at most once. When motion is off, both animation values start at their final
 * state and the effect only waits before finishing.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pe.ixdetec.core.ui.illustration.WelcomeDrive
import pe.ixdetec.core.ui.illustration.rememberMotionEnabled
import pe.ixdetec.core.ui.theme.LocalBrand

/**
 * **Pantalla de bienvenida** — la escena del viaje avanza mientras aparecen el logo,
 * el nombre y el eslogan; se sostiene un momento y cierra con [onFinished].
 * Sin movimiento, muestra el estado final y cierra tras una breve espera.
 */
@Composable
fun WelcomeSplash(
    title: String,
    slogan: String?,
    onFinished: () -> Unit,
) {
    val brand = LocalBrand.current
    // Read once per composition; it picks the starting values of the remembered animations and the
    // branch the effect takes.
    val motion = rememberMotionEnabled()
    // Sin movimiento: estado final instantáneo + breve sostenimiento, sin animación.
    val progress = remember { Animatable(if (motion) 0f else 1f) }
    val textReveal = remember { Animatable(if (motion) 0f else 1f) }
    // A remembered one-element array, so the tap handler and the effect read the same flag across
    // recompositions; a new finish lambda is built each time, but it still checks this shared
    // flag.
    val done = remember { booleanArrayOf(false) }
    // El toque y el efecto pueden llamar a finish: solo se avisa una vez.
    val finish = { if (!done[0]) { done[0] = true; onFinished() } }

    // Íconos claros en la barra de estado sobre el fondo de cabecera.
    LightStatusBarIcons()

    // The Unit key means this runs once while the splash stays composed. Timeline with motion: the
    // scene runs from 0 to 1800 ms in a child coroutine; the text starts at 900 ms and is fully
    // shown at 1600 ms; a hold follows, and finish runs at about 2900 ms.
    LaunchedEffect(Unit) {
        if (motion) {
            launch { progress.animateTo(1f, tween(durationMillis = 1_800, easing = LinearEasing)) }
            delay(900)
            textReveal.animateTo(1f, tween(durationMillis = 700))
            delay(1_300)
        } else {
            // Without motion, the final frame is held for 1800 ms before finishing.
            delay(1_800)
        }
        finish()
    }

    // Tocar la pantalla continúa de inmediato sin esperar la animación.
    val tapInteraction = remember { MutableInteractionSource() }
    // The driving scene takes 0.6 of the height and the brand column takes 0.4.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(brand.header)
            // Tocar en cualquier parte avanza de una, sin esperar el auto.
            .clickable(interactionSource = tapInteraction, indication = null, onClickLabel = "Continuar") { finish() }
            .semantics { contentDescription = listOfNotNull(title, slogan).joinToString(". ") },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Escena del viaje, guiada por el progreso de la animación.
        WelcomeDrive(
            progress = { progress.value },
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.6f),
            sky = brand.header,
            ground = brand.sky,
        )
        // La marca sube y aparece cuando el auto ya arrancó.
        Column(
            modifier = Modifier
                .weight(0.4f)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 28.dp)
                .graphicsLayer {
                    alpha = textReveal.value
                    // The text slides up as it fades in. At a reveal of 0 it sits 24 dp lower and
                    // is invisible, at 0.5 it is 12 dp lower and half visible, and at 1 it is in
                    // place.
                    translationY = (1f - textReveal.value) * 24.dp.toPx()
                },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(12.dp))
            BrandLogo(
                size = 64.dp,
                modifier = Modifier.padding(bottom = 12.dp),
            ) { }
            Text(
                text = title,
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.ExtraBold,
                color = brand.onHeader,
                textAlign = TextAlign.Center,
            )
            // A null slogan drops both the spacer and the slogan text, so the title ends the
            // column.
            if (slogan != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = slogan,
                    style = MaterialTheme.typography.titleLarge,
                    color = Color(0xFFFBBF24),
                    textAlign = TextAlign.Center,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
