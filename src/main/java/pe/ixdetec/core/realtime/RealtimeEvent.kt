package pe.ixdetec.core.realtime

import kotlinx.serialization.json.JsonObject

/**
 * One event delivered on a channel. `data` is kept as a raw `JsonObject`.
 */
data class RealtimeEvent(
    val channel: String,
    val event: String,
    val data: JsonObject,
)
