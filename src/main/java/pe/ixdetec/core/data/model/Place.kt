/*
 * Serializable value pairing an address string with its latitude and longitude as doubles.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Place(
    val address: String,
    val lat: Double,
    val lng: Double
)
