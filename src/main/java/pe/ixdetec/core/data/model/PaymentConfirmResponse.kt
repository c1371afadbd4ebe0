/*
 * Holds a payment status string and Double amount for kotlinx.serialization.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PaymentConfirmResponse(val status: String, val amount: Double)
