package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Mensaje de chat a enviar. */
@Serializable
data class MessageBody(val text: String)
