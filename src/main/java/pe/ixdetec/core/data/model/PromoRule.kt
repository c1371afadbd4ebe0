/*
 * Models a promo code rule and computes its discount on a subtotal.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Regla de promo. */
@Serializable
data class PromoRule(
    val code: String,
    /** "percent" o, con cualquier otro valor, monto fijo. */
    val discountType: String,
    val discountValue: Double,
    /** Tope de descuento. Null = sin tope. */
    val maxDiscount: Double? = null,
) {
    /** Monto de descuento para un subtotal, respetando el tope, sin pasarse del subtotal. */
    fun discountFor(amount: Double): Double {
        // Percent 15 on 200 gives 30; other types take discountValue unchanged.
        var d = if (discountType == "percent") amount * discountValue / 100.0 else discountValue
        maxDiscount?.let { d = minOf(d, it) }
        // Clamp to amount, then round to cents: 12.3456 becomes 12.35.
        return Math.round(minOf(d, amount) * 100.0) / 100.0
    }
}
