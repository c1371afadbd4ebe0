/*
 * Serializable driver level with trip threshold and commission rate; missing benefits decode as an
 * empty list.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverLevelDto(
    val code: String,
    val name: String,
    val minTrips: Int,
    val commissionRate: Double,
    val benefits: List<String> = emptyList(),
)
