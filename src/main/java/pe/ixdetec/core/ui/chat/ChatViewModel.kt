/*
 * Keeps one ride's chat in a state flow that is filled by periodic incremental fetches and by
 * sends. Each poll asks only for messages after the newest id a poll fetched. A ride.message
 * event on the ride's private channel triggers an immediate poll. Fetches and sends both merge
 * into the list and dedupe by id.
 */
package pe.ixdetec.core.ui.chat

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.model.MessageBody
import pe.ixdetec.core.realtime.RealtimeClient
import pe.ixdetec.core.ui.common.PollingViewModel

class ChatViewModel(
    private val api: RumboApi,
    private val rideId: Long,
    realtime: RealtimeClient?,
) : PollingViewModel() {

    val state = MutableStateFlow(ChatState())
    /** The newest id a poll fetched; a sent message doesn't move it, so earlier ones still come. */
    private var lastId = 0L

    init {
        realtime?.let {
            listen(it, "private-ride.$rideId") { evt ->
                if (evt.event == "ride.message") refreshNow()
            }
        }

        // Incremental fetch by last message id.
        startPolling(2500L) {
            // With nothing fetched the cursor is 0L; once a poll fetches ids 4 and 7, it is 7.
            apiCall { api.messages(rideId, lastId) }
                .onSuccess { incoming ->
                    if (incoming.isNotEmpty()) {
                        lastId = incoming.last().id
                        state.update {
                            it.copy(
                                messages = (it.messages + incoming).distinctBy { m -> m.id }.sortedBy { m -> m.id },
                                error = null,
                            )
                        }
                    }
                }
                .onFailure { e -> state.update { it.copy(error = e.message) } }
        }
    }

    fun onDraft(v: String) = state.update { it.copy(draft = v.take(1000)) }

    fun send() {
        val text = state.value.draft.trim()
        // The sending flag rejects a second send while one is in flight, and drafts that are only
        // whitespace are dropped.
        if (text.isEmpty() || state.value.sending) return

        state.update { it.copy(sending = true) }

        viewModelScope.launch {
            apiCall { api.sendMessage(rideId, MessageBody(text)) }
                .onSuccess { sent ->
                    state.update {
                        // The draft is cleared only on success, so failed text stays available for
                        // a retry.
                        it.copy(
                            messages = (it.messages + sent).distinctBy { m -> m.id },
                            draft = "",
                            sending = false,
                            error = null,
                        )
                    }
                }
                .onFailure { e ->
                    state.update { it.copy(sending = false, error = e.message) }
                }
        }
    }
}
