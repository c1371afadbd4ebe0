package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Referencia mínima a una categoría.
 */
@Serializable
data class CategoryRef(
    val id: Long,
    val code: String,
    val name: String,
    val allowsIntercity: Boolean = true,
)
