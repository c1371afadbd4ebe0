/*
 * Holds fixed Compose colors in one private object, grouped by cabin body, floor and glass, the
 * free, chosen and taken states, the driver, and a drawn figure.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.ui.graphics.Color

/** Colores de la cabina del carro vista desde arriba. */
private object Cabin {
    /**
     * Each value is packed as 0xAARRGGBB with full alpha.
     */
    val BodyLight = Color(0xFF5EEA94)
    val BodyDark = Color(0xFF15803D)
    val Floor = Color(0xFF2B3138)
    val FloorDeep = Color(0xFF161A1F)
    val Glass = Color(0xFFE6FFF1)
    val GlassDeep = Color(0xFF86EFAC)
    val Dash = Color(0xFF0F1215)

    /**
     * Each state has its own Top and Bottom pair.
     */
    val FreeTop = Color(0xFFFFFFFF)
    val FreeBottom = Color(0xFFCBD5E1)
    val ChosenTop = Color(0xFF86EFAC)
    val ChosenBottom = Color(0xFF16A34A)
    val TakenTop = Color(0xFF94A3B8)
    val TakenBottom = Color(0xFF475569)

    val DriverTop = Color(0xFF4B5563)
    val DriverBottom = Color(0xFF1F2937)

    /**
     * Skin has a matching darker shade.
     */
    val Skin = Color(0xFFE8B68A)
    val SkinShade = Color(0xFFB9825A)
    val Hair = Color(0xFF2D1E14)
    val Shirt = Color(0xFF334155)
    val ShirtLight = Color(0xFF64748B)
    val Check = Color(0xFFFFFFFF)
}
