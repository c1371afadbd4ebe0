/*
 * Keeps one WebSocket open to a broker that speaks the Pusher protocol, and only while at least
 * one channel is subscribed. subscribe and release keep a per-channel reference count. The first
 * subscriber starts a connection. The last release closes it. The listener reacts to frames from
 * the socket. When "pusher:connection_established" arrives, it stores the socket id and authorizes
 * and joins every tracked channel through an authenticated HTTP call. It answers pings and emits
 * deduplicated application events on events. When the socket drops, onDropped clears the socket
 * state and schedules a reconnect with backoff, and that reconnect refetches the config.
 */
package pe.ixdetec.core.realtime

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.api.apiCall

/**
 * Capa fina sobre OkHttp (sin SDK Pusher) que habla el protocolo Pusher de Reverb (`/app/{key}`):
 * suscribe canales privados y emite las notificaciones como [RealtimeEvent].
 *
 * Fiabilidad: PONG al PING, reconexión con backoff exponencial acotado,
 * RE-AUTENTICACIÓN y re-join de canales al volver a conectar (vía el endpoint `/broadcasting/auth`
 * autenticado con token Bearer), y dedup de eventos por `event_id` (recepción at-least-once).
 */
class RealtimeClient(
    baseHttp: OkHttpClient,
    private val apiBaseUrl: String,
    private val api: () -> RumboApi,
    private val token: () -> String?,
) {
    /**
     * CONNECTED is set only after the broker's connection_established frame, not when the socket
     * opens.
     */
    enum class State { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * A zero read timeout keeps the long-lived socket from timing out between frames. OkHttp also
     * sends its own pings every 25 seconds.
     */
    private val http = baseHttp.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS) // stream abierto
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
    /**
     * SupervisorJob keeps one failing launch, such as a join or a reconnect, from cancelling the
     * others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }

    private val _state = MutableStateFlow(State.DISCONNECTED)
    val state: StateFlow<State> = _state

    /**
     * The listener uses tryEmit, which never suspends. Events are dropped when no collector is
     * active, or when 64 events are already buffered and undelivered.
     */
    private val _events = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<RealtimeEvent> = _events

    /** refcount por canal: varias fuentes pueden suscribirse al mismo canal. */
    private val subscriptions = ConcurrentHashMap<String, Int>()
    /**
     * Serializes ensureConnected so that concurrent callers cannot each open a socket.
     */
    private val lock = Mutex()
    /**
     * onDropped compares against this reference to ignore callbacks from a socket that has been
     * replaced.
     */
    private var socket: WebSocket? = null
    /**
     * Set from connection_established. authorizeAndJoin does nothing while it is null.
     */
    private var socketId: String? = null
    private var config: RealtimeConfig? = null

    // Reconexión acotada con backoff exponencial (1s → 2s → … hasta 30s).
    private var attempt = 0
    /**
     * Held so that only one delayed reconnect is pending and so disconnect can cancel it.
     */
    private var reconnectJob: Job? = null

    // Dedup at-least-once: event_id vistos para no procesar dos veces el mismo evento.
    private val seenIds = ArrayDeque<String>()

    /**
     * Suscribe un canal y devuelve su cancelador. El refcount garantiza que varias fuentes
     * suscritas al mismo canal no se pisen: el canal solo se da de baja cuando nadie lo sigue.
     */
    fun subscribe(channel: String): () -> Unit {
        // merge returns the new count. Two subscribe calls for one channel give 1 and then 2, and
        // only the first starts a join or a connection.
        val n = subscriptions.merge(channel, 1) { a, b -> a + b } ?: 1
        if (n == 1) scope.launch {
            // When not connected, no join is sent here. connection_established later joins every
            // key in subscriptions, this channel included.
            if (_state.value == State.CONNECTED) authorizeAndJoin(channel) else ensureConnected()
        }
        // Makes the returned canceller idempotent: a second call does not decrement the count
        // again.
        var done = false
        return {
            if (!done) {
                done = true
                release(channel)
            }
        }
    }

    private fun release(channel: String) {
        // Returning null removes the key. A count of 2 becomes 1 and the key stays, while a count
        // of 1 removes it. An absent channel also yields null.
        val next = subscriptions.computeIfPresent(channel) { _, n -> if (n <= 1) null else n - 1 }
        if (next == null) {
            socket?.send(message("pusher:unsubscribe", buildJsonObject { put("channel", channel) }))
            // Releasing the last channel closes the socket and cancels any pending reconnect.
            if (subscriptions.isEmpty()) disconnect()
        }
    }

    /** Conecta al broker solo cuando hay algo que escuchar. */
    private suspend fun ensureConnected() {
        lock.withLock {
            // A live socket or an empty subscription map makes this a no-op. Returning inside
            // withLock still releases the lock.
            if (socket != null || subscriptions.isEmpty()) return
            // Config en caché; scheduleReconnect la invalida antes de reintentar.
            val cfg = config ?: apiCall { api().realtimeConfig() }.getOrNull()?.also { config = it }
            if (cfg == null || !cfg.enabled || cfg.key == null) {
                // Config ausente o realtime desactivado: reintenta más adelante.
                scheduleReconnect()
                return
            }
            // The last subscriber may have left while the config was fetched.
            if (subscriptions.isEmpty()) return
            // Without a configured host, the broker is assumed to be on the API base URL's host.
            val host = cfg.host ?: apiBaseUrl.toHttpUrl().host
            val scheme = if (cfg.scheme == "https") "wss" else "ws"
            _state.value = State.CONNECTING
            // The socket is assigned at once, so later callers see it as non-null before the
            // handshake finishes.
            socket = http.newWebSocket(
                Request.Builder().url("$scheme://$host:${cfg.port}/app/${cfg.key}?protocol=7&client=rumbo-android&version=1.0").build(),
                listener,
            )
        }
    }

    private fun onDropped(ws: WebSocket) {
        // A close or failure from an older socket must not wipe the current one.
        if (socket !== ws) return // ya se reconectó por otro lado
        socket = null
        socketId = null
        _state.value = State.DISCONNECTED
        // With no subscribers left, the client stays disconnected.
        if (subscriptions.isNotEmpty()) scheduleReconnect()
    }

    /** Reconexión con backoff exponencial acotado (1s → … tope 30s). */
    private fun scheduleReconnect() {
        // Drops, config failures and other reconnect requests are merged into one pending retry.
        if (reconnectJob?.isActive == true) return
        // The shift is capped at 5. Attempts 0, 1 and 4 wait 1000, 2000 and 16000 ms. Attempt 5
        // and later would be 32000, which is clamped to 30000.
        val delayMs = (1_000L shl attempt.coerceAtMost(5)).coerceAtMost(30_000L)
        attempt++
        reconnectJob = scope.launch {
            delay(delayMs)
            // Clearing the cache forces ensureConnected to fetch the config again before it
            // reconnects. The job lets go of reconnectJob first, so a failed retry can schedule the
            // next one.
            config = null // refresca la config en la próxima ensureConnected()
            reconnectJob = null
            ensureConnected()
        }
    }

    private val listener = object : WebSocketListener() {
        override fun onMessage(ws: WebSocket, text: String) {
            // Frames that are not JSON objects, or that have no event name, are ignored.
            val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            val event = msg["event"]?.jsonPrimitive?.content ?: return
            when (event) {
                "pusher:connection_established" -> {
                    socketId = parseData(msg)?.get("socket_id")?.jsonPrimitive?.content
                    // The backoff counter resets only on a completed handshake, not when the
                    // socket opens.
                    attempt = 0 // conexión sana → backoff se resetea
                    _state.value = State.CONNECTED
                    // Re-autentica y rejoina TODOS los canales suscritos (también tras una reconexión).
                    scope.launch { for (channel in subscriptions.keys) authorizeAndJoin(channel) }
                }
                // Pusher/Reverb exige respuesta al ping o asume conexión muerta y cierra.
                "pusher:ping" -> ws.send(message("pusher:pong", JsonObject(emptyMap())))
                "pusher_internal:subscription_succeeded", "pusher:error" -> Unit
                else -> if (!event.startsWith("pusher")) {
                    // Application frames without a channel are discarded.
                    val channel = msg["channel"]?.jsonPrimitive?.content ?: return
                    val data = parseData(msg) ?: JsonObject(emptyMap())
                    if (isDuplicate(data)) return // el broker puede entregar un evento más de una vez
                    // A frame with missing or unparseable data is still emitted, with an empty
                    // object.
                    _events.tryEmit(RealtimeEvent(channel, event, data))
                }
            }
        }

        // A normal close and a failure both go through onDropped, so both can trigger a reconnect.
        override fun onClosed(ws: WebSocket, code: Int, reason: String) = onDropped(ws)

        override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) = onDropped(ws)
    }

    /** Re-autoriza el canal vía el endpoint `/broadcasting/auth` (auth con token Bearer) y se une. */
    private suspend fun authorizeAndJoin(channel: String) {
        // Any missing input (socket id, token or auth URL) silently skips the join.
        val id = socketId ?: return
        val bearer = token() ?: return
        // The resolution is relative to the base URL's path: a base path of /api/ resolves to
        // /broadcasting/auth on the same host.
        val authUrl = apiBaseUrl.toHttpUrl().resolve("../broadcasting/auth") ?: return
        val form = buildJsonObject {
            put("socket_id", id)
            put("channel_name", channel)
        }.toString()
        // Network or parse errors, a non-2xx response or a missing auth field all end here without
        // sending a subscribe.
        val authField = runCatching {
            val req = Request.Builder()
                .url(authUrl)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer $bearer")
                .post(form.toRequestBody("application/json".toMediaType()))
                .build()
            // execute blocks the thread, so this runs on the IO dispatcher through scope.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return
                val body = resp.body?.string() ?: return
                json.parseToJsonElement(body).jsonObject["auth"]?.jsonPrimitive?.content
            }
        }.getOrNull() ?: return
        // This sends on whatever socket is current when the HTTP call returns.
        socket?.send(message("pusher:subscribe", buildJsonObject {
            put("channel", channel)
            put("auth", authField)
        }))
    }

    /** true si el event_id ya se procesó (recepción duplicada del broker). Cache acotado a 300 ids. */
    private fun isDuplicate(data: JsonObject): Boolean = synchronized(seenIds) {
        // Events without an event_id are never treated as duplicates.
        val id = data["event_id"]?.jsonPrimitive?.content ?: return@synchronized false
        if (id in seenIds) return@synchronized true
        seenIds.addLast(id)
        // A FIFO of at most 300 ids: the 301st id evicts the oldest, so an old id can pass again
        // after it is evicted.
        if (seenIds.size > 300) seenIds.removeFirst()
        false
    }

    fun disconnect() {
        reconnectJob?.cancel()
        // Code 1000 is a normal closure.
        socket?.close(1000, "sin suscripciones")
        socket = null
        socketId = null
        _state.value = State.DISCONNECTED
    }

    /** Extrae `data` del frame como objeto; llega como objeto o como STRING con JSON anidado. */
    private fun parseData(msg: JsonObject): JsonObject? {
        val data = msg["data"] ?: return null
        return runCatching {
            // data may arrive as an object or as a string holding JSON. Anything else yields null.
            if (data is JsonObject) data else json.parseToJsonElement(data.jsonPrimitive.content).jsonObject
        }.getOrNull()
    }

    /**
     * Outgoing frames always carry data as a nested object, not as a string.
     */
    private fun message(event: String, data: JsonObject) = buildJsonObject {
        put("event", event)
        put("data", data)
    }.toString()

    /**
     * Decodifica el texto de un frame Pusher/Reverb a un [RealtimeEvent]. Pura y sin red.
     * null = frame sin evento, canal o `data`, o mal formado.
     * Reverb/Pusher entrega `data` como STRING (JSON anidado) o como objeto según versión.
     */
    companion object {
        // Unlike the listener, decode requires channel and data. It does not skip events whose
        // names start with "pusher" and does not deduplicate.
        fun decode(text: String): RealtimeEvent? {
            val json = Json { ignoreUnknownKeys = true }
            val msg = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return null
            val event = msg["event"]?.jsonPrimitive?.content ?: return null
            val channel = msg["channel"]?.jsonPrimitive?.content ?: return null
            val data = msg["data"] ?: return null
            val payload = runCatching {
                if (data is JsonObject) data else json.parseToJsonElement(data.jsonPrimitive.content).jsonObject
            }.getOrNull() ?: return null
            return RealtimeEvent(channel, event, payload)
        }
    }
}
