/*
 * Serializable record of a labelled, typed address with its latitude and longitude.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SavedAddressBody(
    val label: String,
    val type: String,
    val address: String,
    val lat: Double,
    val lng: Double,
)
