package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Aggregated earnings for a time period.
 *
 * @property trips Number of trips in the period.
 * @property gross Gross amount.
 * @property commission Total commission.
 * @property net Net earnings.
 */
@Serializable
data class EarningsPeriod(
    val trips: Int,
    val gross: Double,
    val commission: Double,
    val net: Double
)
