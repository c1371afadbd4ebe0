package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Sugerencia de lugar del servidor. */
@Serializable
data class PlaceSuggestion(
    val name: String = "",
    val address: String,
    val lat: Double,
    val lng: Double,
) {
    fun toPlace(): Place = Place(address, lat, lng, name)
}
