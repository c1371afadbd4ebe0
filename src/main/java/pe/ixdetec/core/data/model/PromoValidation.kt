package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Código promocional validado por el servidor. */
@Serializable
data class PromoValidation(
    val code: String,
    /** Texto del descuento, p. ej. "15% de descuento". */
    val description: String = "",
    /** Descuento sobre el monto enviado; null si no se envió monto. */
    val discountAmount: Double? = null,
)
