package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Perfil público del conductor. No incluye teléfono ni email.
 */
@Serializable
data class PublicDriver(
    val id: Long,
    val name: String,
    val photoUrl: String? = null,
    val rating: Double = 5.0,
    val ridesCount: Int = 0
)
