/*
 * Reruns a suspend block in a loop on viewModelScope, and refreshNow() can wake the loop early
 * through a conflated channel. listen() connects a realtime client to this loop. Matching events
 * and each move into CONNECTED call refreshNow(), and the loop waits the longer interval while the
 * client is connected. onCleared() invokes the subscription releases that listen() gathered.
 */
package pe.ixdetec.core.ui.common

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pe.ixdetec.core.realtime.RealtimeClient
import pe.ixdetec.core.realtime.RealtimeEvent

abstract class PollingViewModel : ViewModel() {

    /**
     * Only one loop runs at a time, because startPolling cancels the previous job before storing
     * the new one.
     */
    private var pollJob: Job? = null

    // Manual "wake up" signal, sent by refreshNow().
    private val pokes = Channel<Unit>(Channel.CONFLATED)

    // While an attached realtime client is connected, polling waits connectedIntervalMs
    // instead of intervalMs between runs.
    private var realtime: RealtimeClient? = null
    private val releases = mutableListOf<() -> Unit>()

    // Runs block() immediately, then again after each wait (or on refreshNow()).
    protected fun startPolling(intervalMs: Long = 3000L, connectedIntervalMs: Long = 15_000L, block: suspend () -> Unit) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                block()
                val connected = realtime?.state?.value == RealtimeClient.State.CONNECTED
                // The state is read after each run, so with the defaults a connected client turns
                // the next wait from 3000 ms into 15000 ms.
                val waitFor = if (connected) connectedIntervalMs else intervalMs
                // Wait for either the poke channel or the timer, whichever fires first.
                withTimeoutOrNull(waitFor) { pokes.receive() }
            }
        }
    }

    protected fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Several calls before the loop waits collapse into one early wake. A call during block() ends
     * the next wait at once.
     */
    fun refreshNow() { pokes.trySend(Unit) }

    // Declarative realtime: subscribe the named channels and react to events.
    protected fun listen(client: RealtimeClient, vararg channels: String, onEvent: (RealtimeEvent) -> Unit = { refreshNow() }) {
        realtime = client
        val wanted = channels.toSet()
        channels.forEach { releases.add(client.subscribe(it)) }
        viewModelScope.launch {
            client.events.collect { e -> if (e.channel in wanted) onEvent(e) }
        }
        // Reconnect: refresh once when the socket becomes connected again (skip repeats).
        viewModelScope.launch {
            var wasConnected = false
            client.state.collect { s ->
                val connected = s == RealtimeClient.State.CONNECTED
                // Because wasConnected starts false, a client that is already connected also
                // triggers one refresh.
                if (connected && !wasConnected) refreshNow()
                wasConnected = connected
            }
        }
    }

    override fun onCleared() {
        // The collectors launched in listen() stop when viewModelScope is cancelled, so only the
        // subscriptions need releasing here.
        releases.forEach { it() }
        releases.clear()
        super.onCleared()
    }
}
