package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Datos mínimos del pasajero: [name], [avatarUrl], [rating] y [ridesCount].
 *
 * Solo [name] es obligatorio; los demás quedan en null si faltan.
 */
@Serializable
data class PassengerBrief(
    val name: String,
    val avatarUrl: String? = null,
    val rating: Double? = null,
    val ridesCount: Int? = null,
)
