/*
 * Serializable driver position; heading and recordedAt default to null when the input omits them.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverLocationDto(
    val lat: Double,
    val lng: Double,
    val heading: Int? = null,
    val recordedAt: String? = null
)
