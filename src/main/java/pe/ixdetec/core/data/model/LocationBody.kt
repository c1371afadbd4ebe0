package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * speedKmh: velocidad en km/h.
 * accuracyM: precisión en metros.
 */
@Serializable
data class LocationBody(
    val lat: Double,
    val lng: Double,
    val heading: Int? = null,
    val speedKmh: Double? = null,
    val accuracyM: Int? = null,
)
