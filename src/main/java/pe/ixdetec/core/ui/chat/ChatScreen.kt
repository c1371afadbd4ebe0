/*
 * Renders the chat for one ride: a header, an error banner, a scrolling message list with an
 * empty-state placeholder, and a draft field with a send button. All displayed data comes from a
 * per-ride ChatViewModel, collected with lifecycle awareness. Typing and sending go back through
 * vm::onDraft and vm::send. Side effects track chat presence, clear this ride's push
 * notifications, and scroll to the newest message whenever the message count changes.
 */
package pe.ixdetec.core.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.push.Push
import pe.ixdetec.core.realtime.RealtimeClient
import pe.ixdetec.core.ui.components.EmptyState
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.illustration.Spot
import pe.ixdetec.core.ui.theme.LocalBrand

@Composable
fun ChatScreen(
    api: RumboApi,
    rideId: Long,
    title: String,
    onBack: () -> Unit,
    realtime: RealtimeClient? = null,
    emptySpot: Spot? = null,
) {
    // The key includes rideId so each ride gets its own ViewModel. The factory lambda only runs
    // when no instance exists for the key, so without the key, opening another ride would reuse
    // the previous ride's messages.
    val vm = viewModel(key = "chat-$rideId") { ChatViewModel(api, rideId, realtime) }
    val state by vm.state.collectAsStateWithLifecycle()
    val list = rememberLazyListState()
    val context = LocalContext.current

    TrackChatPresence(rideId)

    // Entrar al chat limpia las notificaciones de este viaje.
    LaunchedEffect(rideId, state.messages.size) { Push.clearChat(context, rideId) }

    // This reruns only when the count changes. For example, going from 4 to 5 messages scrolls to
    // index 4. The emptiness check avoids scrolling to lastIndex, which is -1 on an empty list.
    LaunchedEffect(state.messages.size) {
        if (state.messages.isNotEmpty()) list.animateScrollToItem(state.messages.lastIndex)
    }
    Column(
        modifier = Modifier.fillMaxSize().background(LocalBrand.current.canvas).imePadding(),
    ) {
        ScreenHeader(
            title = title,
            onBack = onBack,
            subtitle = "Coordina el punto de encuentro",
            scene = Scene.CHAT,
        )
        ErrorBanner(
            message = state.error,
            modifier = Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
        )
        Box(Modifier.weight(1f)) {
            // The LazyColumn below is still composed when there are no messages, as an empty list
            // layered over the placeholder in the same Box.
            if (state.messages.isEmpty()) EmptyState(
                icon = Icons.AutoMirrored.Outlined.Chat,
                title = "Sin mensajes",
                body = "Escribe para coordinar el punto de encuentro.",
                illustration = emptySpot,
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                state = list,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keying by id keeps each item's identity across updates instead of tying it to
                // list position.
                items(state.messages, key = { it.id }) { ChatMessageItem(it) }
            }
        }
        Row(
            modifier = Modifier.navigationBarsPadding().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RumboTextField(
                value = state.draft,
                onValueChange = vm::onDraft,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Escribe un mensaje") },
                maxLines = 3,
            )
            // The button stays disabled for whitespace-only drafts and while a send is in flight,
            // so repeated taps cannot submit the same draft twice.
            IconButton(onClick = vm::send, enabled = state.draft.isNotBlank() && !state.sending) {
                Icon(Icons.AutoMirrored.Outlined.Send, "Enviar")
            }
        }
    }
}
