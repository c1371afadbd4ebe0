/*
 * Serializable record of a parcel's details: description, size, weight, who pays, recipient
 * contact, and delivery-confirmation state such as code, remaining attempts, delivery mark and
 * photo flags.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Datos de un encargo.
 */
@Serializable
data class ParcelInfo(
    val description: String,
    val size: String,
    val sizeLabel: String = "",
    val weightKg: Double? = null,
    val payer: String = "sender",
    val recipientName: String? = null,
    val recipientPhone: String? = null,
    /** Código de entrega. */
    val deliveryCode: String? = null,
    /** Intentos restantes para el código de entrega. */
    val codeAttemptsLeft: Int? = null,
    /** Marca de entrega confirmada. */
    val deliveredAt: String? = null,
    /** Indica que hay foto de prueba de entrega. */
    val hasDeliveryPhoto: Boolean = false,
    /** Indica que hay foto del paquete. */
    val hasItemPhoto: Boolean = false,
) {
    /**
     * True only when payer is exactly "recipient"; the default "sender", any other value, or
     * different casing gives false.
     */
    val recipientPays: Boolean get() = payer == "recipient"
}
