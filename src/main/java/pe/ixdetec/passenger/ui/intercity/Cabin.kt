/*
 * Holds fixed Compose colors in one internal object, grouped by cabin body, floor and glass, the
 * free, chosen and taken states, the driver, and a drawn figure.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.ui.graphics.Color

/** Colores de la cabina del carro vista desde arriba. */
internal object Cabin {
    /**
     * Each value is packed as 0xAARRGGBB with full alpha.
     */
    val bodyLight = Color(0xFF5EEA94)
    val bodyDark = Color(0xFF15803D)
    val floor = Color(0xFF2B3138)
    val floorDeep = Color(0xFF161A1F)
    val glass = Color(0xFFE6FFF1)
    val glassDeep = Color(0xFF86EFAC)
    val dash = Color(0xFF0F1215)

    /**
     * Each state has its own Top and Bottom pair.
     */
    val freeTop = Color(0xFFFFFFFF)
    val freeBottom = Color(0xFFCBD5E1)
    val chosenTop = Color(0xFF86EFAC)
    val chosenBottom = Color(0xFF16A34A)
    val takenTop = Color(0xFF94A3B8)
    val takenBottom = Color(0xFF475569)

    val driverTop = Color(0xFF4B5563)
    val driverBottom = Color(0xFF1F2937)

    /**
     * Skin has a matching darker shade.
     */
    val skin = Color(0xFFE8B68A)
    val skinShade = Color(0xFFB9825A)
    val hair = Color(0xFF2D1E14)
    val shirt = Color(0xFF334155)
    val shirtLight = Color(0xFF64748B)
    val check = Color(0xFFFFFFFF)
}
