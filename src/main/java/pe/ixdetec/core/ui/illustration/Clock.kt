/*
 * frame() reads every animated State once and packs the values into an immutable Frame. Reading
 * them there subscribes the calling scope to their changes.
 */
package pe.ixdetec.core.ui.illustration

import androidx.compose.runtime.State

// Aplica aquí la preferencia de movimiento: sin movimiento, todos los valores animados quedan
// en cero y la deriva en un valor fijo, así cada ilustración los recibe ya corregidos.
class Clock(
    val motion: Boolean,
    val drift: State<Float>,
    val bob: State<Float>,
    val hop: State<Float>,
    val spin: State<Float>,
    val dash: State<Float>,
    val glow: State<Float>,
) {
    fun frame(): Frame {
        // A multiplier of 1 keeps each value and 0 zeroes it. For example, bob 0.8 stays 0.8 with
        // motion and becomes 0 without.
        val on = if (motion) 1f else 0f
        return Frame(
            // Con movimiento reducido la deriva queda fija.
            drift = if (motion) drift.value else 0.35f,
            bob = bob.value * on,
            hop = hop.value * on,
            spin = spin.value * on,
            dash = dash.value * on,
            glow = glow.value * on,
            moving = motion,
        )
    }
}
