/*
 * Serializable coordinates of a nearby car; heading and category default to null when absent.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NearbyCar(
    val key: String,
    val lat: Double,
    val lng: Double,
    val heading: Int? = null,
    val category: String? = null
)
