/*
 * Serializable brand data; every field has a default, so omitted JSON keys still decode.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class BrandDto(
    val custom: Boolean = false,
    val iconUrl: String? = null,
    val iconLargeUrl: String? = null,
)
