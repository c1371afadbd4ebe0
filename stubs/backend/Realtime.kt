/*
 * Stand-in for the app's realtime broker (tests and the local start only): a Pusher-protocol socket
 * at /app/{key} on the same MockWebServer, as the app's RealtimeClient speaks it. It greets with
 * pusher:connection_established (socket_id), answers pusher:ping with pusher:pong, and joins a
 * private channel on pusher:subscribe when its auth matches the signature handed out by
 * POST /api/broadcasting/auth to a user allowed on that channel. App events go out as
 * {"event","channel","data": "<JSON string with event_id>"}.
 */
package stubs.backend

import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse

internal class Realtime(private val backend: Backend) {
    private val key = "rumbo-" + randomHex(6)
    private val secret = randomHex(16)
    var host = ""
    var port = 0

    /** Socket → (socket id, joined channels). */
    private class Conn(val socketId: String) { val channels: MutableSet<String> = ConcurrentHashMap.newKeySet() }
    private val conns = ConcurrentHashMap<WebSocket, Conn>()

    init {
        backend.broadcast = { channel, event, data ->
            val frame = frame(event, JsonObject(data + ("event_id" to JsonPrimitive(randomHex(8)))), channel)
            conns.forEach { (ws, conn) -> if (channel in conn.channels) ws.send(frame) }
        }
    }

    fun config() = obj("enabled" to true, "key" to key, "host" to host, "port" to port, "scheme" to "http")

    private fun frame(event: String, data: JsonObject, channel: String? = null) =
        obj("event" to event, "channel" to channel, "data" to data.toString()).toString()

    private fun sign(socketId: String, channel: String): String {
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
        return "$key:" + mac.doFinal("$socketId:$channel".toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** POST /api/broadcasting/auth {socket_id, channel_name} with the bearer token → {"auth"}. */
    fun authorize(c: Call): JsonObject {
        val u = backend.auth(c)
        val channel = c.body.need("channel_name")
        if (!backend.mayListen(u, channel)) forbidden("No puedes escuchar este canal.")
        return obj("auth" to sign(c.body.need("socket_id"), channel))
    }

    fun upgrade(appKey: String): MockResponse {
        if (appKey != key) return MockResponse().setResponseCode(404)
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val id = "${random.nextInt(1_000_000_000)}.${random.nextInt(1_000_000_000)}"
                conns[webSocket] = Conn(id)
                webSocket.send(frame("pusher:connection_established", obj("socket_id" to id, "activity_timeout" to 30)))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val conn = conns[webSocket] ?: return
                val msg = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                val data = msg["data"].let { d ->
                    d as? JsonObject ?: runCatching { Json.parseToJsonElement((d as JsonPrimitive).content).jsonObject }.getOrNull()
                } ?: JsonObject(emptyMap())
                val channel = data.str("channel")
                // In this stub every subscribe needs an auth value equal to sign(socket id,
                // channel), so a public channel (no private- prefix) is refused with pusher:error,
                // unlike Pusher, where clients join public channels without auth; channel_data is
                // also neither read nor signed here, unlike Pusher, which signs
                // socket_id:channel:channel_data for presence channels.
                when (msg.str("event")) {
                    "pusher:ping" -> webSocket.send(frame("pusher:pong", JsonObject(emptyMap())))
                    "pusher:subscribe" -> if (channel != null && data.str("auth") == sign(conn.socketId, channel)) {
                        conn.channels += channel
                        webSocket.send(frame("pusher_internal:subscription_succeeded", JsonObject(emptyMap()), channel))
                    } else {
                        webSocket.send(frame("pusher:error", obj("message" to "Firma no válida para el canal.", "code" to 4009)))
                    }
                    "pusher:unsubscribe" -> channel?.let { conn.channels -= it }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                conns.remove(webSocket)
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                conns.remove(webSocket)
            }
        })
    }

    fun closeAll() {
        conns.keys.forEach { it.close(1001, "servidor detenido") }
        conns.clear()
    }
}

/** Who may join which private channel. */
internal fun Backend.mayListen(u: User, channel: String): Boolean {
    val n = Regex("""\d+""").findAll(channel).map { it.value.toLong() }.toList()
    val d = driverOf(u)
    return when {
        channel.startsWith("private-ride.") -> n.firstOrNull()?.let(rides::get)?.let { it.passengerId == u.id || it.driverId == d?.id } == true
        channel.startsWith("private-ride-request.") -> n.firstOrNull()?.let(reqs::get)?.let { it.passengerId == u.id || d?.approved == true } == true
        channel.startsWith("private-drivers.city.") ->
            d != null && d.approved && n.size == 2 && d.cityId == n[0] && d.vehicle.categoryId == n[1]
        channel.startsWith("private-driver.") -> d?.id == n.firstOrNull()
        else -> false
    }
}
