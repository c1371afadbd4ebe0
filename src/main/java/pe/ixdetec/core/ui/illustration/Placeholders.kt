/*
 * Placeholder art until the real drawings exist: each Scene, Service and Spot is one solid shape
 * in its own colour, so screens can still be told apart. Sky and ground, where a caller passes
 * them, fill the background and a lower band.
 */
package pe.ixdetec.core.ui.illustration

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope

private fun sceneColor(scene: Scene): Color = when (scene) {
    Scene.WELCOME -> Color(0xFFFBBF24)
    Scene.CITY -> Color(0xFF3D7BFA)
    Scene.ROAD -> Color(0xFF263238)
    Scene.PARCEL -> Color(0xFFC2643C)
    Scene.SEND -> Color(0xFFE5484D)
    Scene.SCHEDULE -> Color(0xFF7A5AF8)
    Scene.PROFILE -> Color(0xFF00A884)
    Scene.RECEIPT -> Color(0xFFF2F3F5)
    Scene.CHAT -> Color(0xFF6EE7A0)
    Scene.EARNINGS -> Color(0xFF22C55E)
}

private fun serviceColor(service: Service): Color = when (service) {
    Service.RIDE -> Color(0xFF22C55E)
    Service.INTERCITY -> Color(0xFF3D7BFA)
    Service.PARCEL -> Color(0xFFC2643C)
    Service.COURIER -> Color(0xFFFBBF24)
}

private fun spotColor(spot: Spot): Color = when (spot) {
    Spot.CAR -> Color(0xFF22C55E)
    Spot.BOX -> Color(0xFFC2643C)
    Spot.CALENDAR -> Color(0xFF7A5AF8)
    Spot.CHAT -> Color(0xFF3D7BFA)
}

/** Cielo liso y, si hay colores de suelo, una franja inferior con ellos. */
private fun DrawScope.backdrop(sky: Color, ground: List<Color>?) {
    drawRect(sky)
    if (ground != null && ground.isNotEmpty()) {
        val top = size.height * 0.75f
        drawRect(
            brush = if (ground.size > 1) Brush.verticalGradient(ground, startY = top, endY = size.height) else SolidColor(ground[0]),
            topLeft = Offset(0f, top),
            size = Size(size.width, size.height - top),
        )
    }
}

/** Cuadro de cabecera para [scene] (provisional: un círculo de color). */
@Composable
fun SceneIllustration(
    scene: Scene,
    modifier: Modifier = Modifier,
    fallbackSky: Color = Color(0xFF14532D),
    fallbackGround: List<Color>? = null,
) {
    val color = sceneColor(scene)
    Canvas(modifier) {
        backdrop(fallbackSky, fallbackGround)
        drawCircle(color, radius = size.minDimension * 0.22f, center = Offset(size.width * 0.72f, size.height * 0.4f))
    }
}

/** Escena de bienvenida: un auto (rectángulo) que cruza de izquierda a derecha con [progress]. */
@Composable
fun WelcomeDrive(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    sky: Color = Color(0xFF14532D),
    ground: List<Color>? = null,
) {
    Canvas(modifier) {
        backdrop(sky, ground)
        val car = Size(size.width * 0.22f, size.height * 0.1f)
        val x = -car.width + (size.width + car.width) * progress().coerceIn(0f, 1f)
        drawRoundRect(
            Color(0xFFFBBF24),
            topLeft = Offset(x, size.height * 0.75f - car.height),
            size = car,
            cornerRadius = CornerRadius(car.height / 3),
        )
    }
}

/** Carretera de "buscando" con el vehículo (provisional: un rectángulo del color de la categoría). */
@Composable
fun SearchingRoad(modifier: Modifier = Modifier, vehicle: String? = null) {
    val color = when (vehicle) {
        "moto" -> Color(0xFF3D7BFA)
        "bajaj", "motokar" -> Color(0xFFC2643C)
        "xl" -> Color(0xFF7A5AF8)
        "cargo" -> Color(0xFFE5484D)
        else -> Color(0xFFFBBF24)
    }
    Canvas(modifier) {
        val car = Size(size.height * 1.4f, size.height * 0.5f)
        drawRoundRect(
            color,
            topLeft = Offset((size.width - car.width) / 2, size.height - car.height),
            size = car,
            cornerRadius = CornerRadius(car.height / 3),
        )
    }
}

/**
 * Ilustración del servicio (provisional: un círculo de color pequeño en la esquina inferior
 * derecha, para que el texto de la tarjeta se lea; [highQuality] no cambia nada aún).
 */
@Composable
fun ServiceIllustration(service: Service, modifier: Modifier = Modifier, highQuality: Boolean = false) {
    val color = serviceColor(service)
    Canvas(modifier) {
        val r = size.minDimension / 4
        drawCircle(color, radius = r, center = Offset(size.width - r, size.height - r))
    }
}

/** Ilustración pequeña suelta (provisional: un cuadro redondeado de color). */
@Composable
fun SpotIllustration(spot: Spot, modifier: Modifier = Modifier) {
    val color = spotColor(spot)
    Canvas(modifier) { drawRoundRect(color, cornerRadius = CornerRadius(size.minDimension / 4)) }
}
