/*
 * Wraps nearby cars in a serializable data list, which is empty when the field is absent.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NearbyCarsResponse(
    val data: List<NearbyCar> = emptyList(),
)
