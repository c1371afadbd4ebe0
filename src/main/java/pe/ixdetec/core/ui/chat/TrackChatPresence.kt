/*
 * Marks a ride's chat as on screen while the calling screen is resumed, so Push.show skips the
 * system notification for messages the screen already shows. Each resume also calls onResume,
 * which ride screens use to re-poll at once after coming back.
 */
package pe.ixdetec.core.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.compose.LifecycleResumeEffect

/** Registra en [ChatPresence] que el chat de [rideId] está a la vista mientras la pantalla está activa. */
@Composable
fun TrackChatPresence(rideId: Long, onResume: () -> Unit = {}) {
    val latestOnResume by rememberUpdatedState(onResume)
    LifecycleResumeEffect(rideId) {
        ChatPresence.show(rideId)
        latestOnResume()
        onPauseOrDispose { ChatPresence.hide(rideId) }
    }
}
