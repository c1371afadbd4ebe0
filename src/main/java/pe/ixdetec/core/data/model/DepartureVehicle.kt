/*
 * Serializable vehicle summary; label is required, and a missing category decodes as null.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DepartureVehicle(
    val label: String,
    val category: String? = null,
)
