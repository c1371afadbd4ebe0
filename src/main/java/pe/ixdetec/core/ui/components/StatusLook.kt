package pe.ixdetec.core.ui.components

import androidx.compose.ui.graphics.Color

/** Colores para mostrar un estado. */
internal data class StatusLook(
    val surface: Color,
    val accent: Color,
    val onAccent: Color,
    val text: Color,
)
