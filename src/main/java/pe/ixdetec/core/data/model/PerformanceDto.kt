/*
 * Holds a driver's monthly performance decoded from JSON, with current, next and projected levels,
 * trip counts, rating and the full level list.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * When a key is absent, kotlinx.serialization uses the default value shown, but monthEndsAt has no
 * default, so decoding fails without it.
 */
@Serializable
data class PerformanceDto(
    val level: DriverLevelDto? = null,
    val nextLevel: DriverLevelDto? = null,
    val monthTrips: Int = 0,
    val projectedLevel: DriverLevelDto? = null,
    val monthEndsAt: String,
    val commissionRate: Double = 0.10,
    val rating: Double = 5.0,
    val ridesCount: Int = 0,
    val photoUrl: String? = null,
    val levels: List<DriverLevelDto> = emptyList()
)
