/*
 * Serializable body carrying a promo code and an optional amount.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PromoValidateBody(
    val code: String,
    val amount: Double? = null,
)
