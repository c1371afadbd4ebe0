package pe.ixdetec.core.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colores de marca que dependen del tema. Los que no se indican toman por defecto el de su rol
 * correspondiente.
 */
data class BrandColors(
    /** Color de acción. */
    val action: Color,
    /** Texto e iconos sobre el color de acción. */
    val onAction: Color,
    /** Cabecera grande. Por defecto, la misma acción. */
    val header: Color = action,
    /** Texto e iconos sobre la cabecera. Por defecto, el mismo que va sobre la acción. */
    val onHeader: Color = onAction,
    /** Superficie sobre el lienzo. Por defecto blanco. */
    val canvas: Color = Color.White,
    /** Colores del cielo; null si el tema no los define. */
    val sky: List<Color>? = null,
)
