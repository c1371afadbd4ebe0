package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Mensaje de chat de un viaje. */
@Serializable
data class MessageDto(
    val id: Long,
    val text: String,
    /** Lo envió el usuario actual. */
    val mine: Boolean = false,
    val senderName: String? = null,
    val createdAt: String? = null,
)
