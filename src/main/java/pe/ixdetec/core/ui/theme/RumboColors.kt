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
    val turquoise = Color(0xFF00A884)

    /** Versión oscura del turquesa. */
    val turquoiseDark = Color(0xFF00806A)

    /** Versión clara: fondos suaves. */
    val turquoiseSoft = Color(0xFFE0F5EF)

    /** Versión profunda del turquesa. */
    val turquoiseDeep = Color(0xFF0B5A50)

    /** Versión más oscura del turquesa. */
    val turquoiseNight = Color(0xFF073A34)

    // Oscuros
    val night = Color(0xFF0F1B2D)
    val nightSoft = Color(0xFF243246)

    // Acentos
    val amber = Color(0xFFFFB020)

    /** Versión clara del ámbar. */
    val amberSoft = Color(0xFFFFF3D6)

    // Fondos
    val surface = Color(0xFFFFFFFF)
    val background = Color(0xFFF4F6F8)

    // Texto
    val muted = Color(0xFF6B7684)
    val divider = Color(0xFFE3E7EC)

    // Estados del viaje
    val searching = Color(0xFF3D7BFA)

    val assigned = Color(0xFF7A5AF8)
    /**
     * enRoute and arrived reuse turquoise and amber, so editing those base colors also recolors
     * these states. Object properties initialize top to bottom, so these lines must stay below the
     * vals they read.
     */
    val enRoute = turquoise
    val arrived = amber
    val inProgress = Color(0xFF0F9D58)
    /**
     * completed repeats nightSoft's value as its own literal, so changing nightSoft leaves it
     * unchanged.
     */
    val completed = Color(0xFF243246)
    val cancelled = Color(0xFFE5484D)

    // Jungle: verde + variantes.
    val jungle = Color(0xFF22C55E)

    /** Versión oscura del verde. */
    val jungleDark = Color(0xFF15803D)

    /** Versión clara del verde. */
    val jungleSoft = Color(0xFFDCFCE7)

    /** Versión profunda del verde. */
    val jungleDeep = Color(0xFF14532D)

    /** Texto oscuro. */
    val ink = Color(0xFF111418)

    /** Campos de texto. */
    val field = Color(0xFFF2F3F5)

    /** Versión muy clara y neutra del verde. */
    val jungleMist = Color(0xFFEEF6F0)

    /** Versión más oscura del verde. */
    val jungleNight = Color(0xFF0E2A1A)

    /** Terracota: acento cálido de tierra. */
    val terracota = Color(0xFFC2643C)
}
