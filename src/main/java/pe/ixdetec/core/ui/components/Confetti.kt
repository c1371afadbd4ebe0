package pe.ixdetec.core.ui.components

import androidx.compose.ui.graphics.Color

/** A single confetti piece. */
private class Confetti(
    val angle: Float,
    val speed: Float,
    val color: Color,
    val w: Float,
    val h: Float,
    val spin: Float,
)
