/*
 * Serializable wallet movement record holding its amount and the balance it left.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Input without rideId still decodes, because rideId defaults to null.
 */
@Serializable
data class WalletTransactionDto(
    val id: Long,
    val type: String,
    val label: String,
    val amount: Double,
    val balanceAfter: Double,
    val rideId: Long? = null,
    val createdAt: String,
)
