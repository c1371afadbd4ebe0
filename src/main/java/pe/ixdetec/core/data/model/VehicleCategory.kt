package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Besides passengers, vehicles can move parcels of different sizes
 * and/or inside the same city.
 */
@Serializable
data class VehicleCategory(
    val id: Long,
    val code: String,
    val name: String,
    val description: String? = null,
    val seats: Int = 4,
    val parcelsOnly: Boolean = false,
    val carriesPassengers: Boolean = !parcelsOnly,
    val parcelSizes: List<String> = emptyList(),
    val parcelsInCity: Boolean = false,
    val allowsIntercity: Boolean = true,
)
