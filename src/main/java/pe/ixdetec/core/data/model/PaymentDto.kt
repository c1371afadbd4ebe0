/*
 * Describes one payment by method, amount and status as a serializable record.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is absent.
 */
@Serializable
data class PaymentDto(
    val method: String,
    val amount: Double,
    val status: String
)
