/*
 * Fixed palette of Compose colors: turquoise and green families with their shades, dark tones, an
 * amber accent, surfaces, text tones and one color per trip state. Every entry is an immutable val
 * on a singleton object, so callers read them directly, with no shared state or call order to
 * respect.
 */
package pe.ixdetec.core.ui.theme

import androidx.compose.ui.graphics.Color

object RumboColors {
    // Turquesa: color base + variantes.
    val Turquoise = Color(0xFF00A884)

    /** Versión oscura del turquesa. */
    val TurquoiseDark = Color(0xFF00806A)

    /** Versión clara: fondos suaves. */
    val TurquoiseSoft = Color(0xFFE0F5EF)

    /** Versión profunda del turquesa. */
    val TurquoiseDeep = Color(0xFF0B5A50)

    /** Versión más oscura del turquesa. */
    val TurquoiseNight = Color(0xFF073A34)

    // Oscuros
    val Night = Color(0xFF0F1B2D)
    val NightSoft = Color(0xFF243246)

    // Acentos
    val Amber = Color(0xFFFFB020)

    /** Versión clara del ámbar. */
    val AmberSoft = Color(0xFFFFF3D6)

    // Fondos
    val Surface = Color(0xFFFFFFFF)
    val Background = Color(0xFFF4F6F8)

    // Texto
    val Muted = Color(0xFF6B7684)
    val Divider = Color(0xFFE3E7EC)

    // Estados del viaje
    val Searching = Color(0xFF3D7BFA)

    val Assigned = Color(0xFF7A5AF8)
    /**
     * EnRoute and Arrived reuse Turquoise and Amber, so editing those base colors also recolors
     * these states. Object properties initialize top to bottom, so these lines must stay below the
     * vals they read.
     */
    val EnRoute = Turquoise
    val Arrived = Amber
    val InProgress = Color(0xFF0F9D58)
    /**
     * Completed repeats NightSoft's value as its own literal, so changing NightSoft leaves it
     * unchanged.
     */
    val Completed = Color(0xFF243246)
    val Cancelled = Color(0xFFE5484D)

    // Jungle: verde + variantes.
    val Jungle = Color(0xFF22C55E)

    /** Versión oscura del verde. */
    val JungleDark = Color(0xFF15803D)

    /** Versión clara del verde. */
    val JungleSoft = Color(0xFFDCFCE7)

    /** Versión profunda del verde. */
    val JungleDeep = Color(0xFF14532D)

    /** Texto oscuro. */
    val Ink = Color(0xFF111418)

    /** Campos de texto. */
    val Field = Color(0xFFF2F3F5)

    /** Versión muy clara y neutra del verde. */
    val JungleMist = Color(0xFFEEF6F0)

    /** Versión más oscura del verde. */
    val JungleNight = Color(0xFF0E2A1A)
}
