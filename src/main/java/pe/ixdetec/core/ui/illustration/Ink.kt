/*
 * Fixed colours for the illustrations, given as 0xAARRGGBB longs with the alpha byte 0xFF, so
 * every tone is fully opaque. They are grouped by the part they paint: sky and sun, hills and
 * trees, ground, road, car, parcel box, building and paper. As plain vals on a singleton object,
 * they are created once and shared by every drawing. Changing one recolours that part everywhere
 * it is used.
 */
package pe.ixdetec.core.ui.illustration

import androidx.compose.ui.graphics.Color

// Paleta propia de la ilustración. NO son colores de la UI: no cambian con el tema.
object Ink {
    val SkyTop = Color(0xFF14532D)
    val SkyBottom = Color(0xFF2F8F5B)
    val Sun = Color(0xFFFBBF24)

    // Cerros y vegetación, de lejos a cerca.
    val HillFar = Color(0xFF2B8452)
    val HillNear = Color(0xFF1A6B3E)
    val Tree = Color(0xFF15803D)
    val TreeLight = Color(0xFF6EE7A0)
    val Trunk = Color(0xFF6B4423)

    val Ground = Color(0xFF0F3D22)

    // Carretera. "Road" es el asfalto; "RoadEdge" su borde.
    val Road = Color(0xFF263238)
    val RoadEdge = Color(0xFF37474F)
    val RoadLine = Color(0xFFFDE68A)

    // Autito, en dos tonos.
    val CarTop = Color(0xFF5EEA94)
    val CarBottom = Color(0xFF15803D)

    val Glass = Color(0xFFE6FFF1)
    val GlassDeep = Color(0xFF86EFAC)
    val Tire = Color(0xFF111418)
    val Hub = Color(0xFFCBD5E1)
    val Light = Color(0xFFFDE047)
    val Tail = Color(0xFFF87171)

    // Caja 3D del delivery: una tinta por cara.
    val BoxTop = Color(0xFFFCD34D)
    val BoxLeft = Color(0xFFF59E0B)
    val BoxRight = Color(0xFFD97706)
    val Tape = Color(0xFF16A34A)

    // Edificio.
    val Building = Color(0xFF1F7A47)
    val BuildingLight = Color(0xFF2E9A5C)
    val Window = Color(0xFFA7F3D0)
    val WindowLit = Color(0xFFFDE68A)

    val Paper = Color(0xFFFFFFFF)
    val PaperShade = Color(0xFFE3F4E9)
    val Cell = Color(0xFFD9EDE0)
}
