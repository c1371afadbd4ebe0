package pe.ixdetec.core.realtime

import kotlinx.serialization.Serializable

/**
 * Realtime connection settings. Every field is optional when decoding and falls back to the
 * defaults below.
 */
@Serializable
data class RealtimeConfig(
    val enabled: Boolean = false,
    val key: String? = null,
    val host: String? = null,
    val port: Int = 8080,
    val scheme: String = "http",
)
