/*
 * An immutable snapshot of one animation tick, built by Clock.frame() and passed to drawing code.
 * Its values never change after it is built, so each tick needs a new Frame.
 */
package pe.ixdetec.core.ui.illustration

/**
 * moving defaults to true, so a Frame built outside Clock counts as animated unless it is set.
 */
class Frame(
    /** Posición a lo largo de la pista o del cielo. Fija con movimiento reducido. */
    val drift: Float,
    /** Pulso (mascota, maletero). Cero con movimiento reducido. */
    val bob: Float,
    /** Salto. Cero con movimiento reducido. */
    val hop: Float,
    /** Giro (llantas). Cero con movimiento reducido. */
    val spin: Float,
    /** Desfase para que las rayas del centro avancen. Cero con movimiento reducido. */
    val dash: Float,
    /** Brillo suave (ventanas encendidas). Cero con movimiento reducido. */
    val glow: Float,
    /** False con movimiento reducido. */
    val moving: Boolean = true,
)
