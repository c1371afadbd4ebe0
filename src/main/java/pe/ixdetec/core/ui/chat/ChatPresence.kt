/*
 * Singleton holding one ride id, which show replaces and hide clears.
 */
package pe.ixdetec.core.ui.chat

// Tracks which ride chat is currently on screen.
object ChatPresence {
    @Volatile var visibleRideId: Long? = null
        private set

    internal fun show(rideId: Long) { visibleRideId = rideId }

    internal fun hide(rideId: Long) {
        // A late hide for another ride leaves the newer id in place.
        if (visibleRideId == rideId) visibleRideId = null
    }
}
