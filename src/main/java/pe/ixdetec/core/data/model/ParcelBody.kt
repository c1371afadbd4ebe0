/*
 * Serializable parcel request; weight may be omitted, and payer defaults to sender.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ParcelBody(
    val recipientName: String,
    val recipientPhone: String,
    val description: String,
    val size: String,
    val weightKg: Double? = null,
    val payer: String = "sender",
)
