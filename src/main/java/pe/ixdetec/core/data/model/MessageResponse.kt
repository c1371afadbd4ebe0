package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Respuesta con solo un texto para mostrar, p. ej. `{ message: "Te enviamos un correo." }`. */
@Serializable
data class MessageResponse(val message: String)
