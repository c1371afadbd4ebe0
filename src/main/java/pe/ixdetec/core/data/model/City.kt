/*
 * City record with coordinates; a missing coverageKm or urbanService decodes as 60 or true.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class City(
    val id: Long,
    val name: String,
    val department: String? = null,
    val lat: Double,
    val lng: Double,
    val coverageKm: Int = 60,
    val urbanService: Boolean = true,
)
