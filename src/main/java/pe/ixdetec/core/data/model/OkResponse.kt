package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Respuesta de bodies como `{ ok: true }`. */
@Serializable
data class OkResponse(val ok: Boolean = true)
