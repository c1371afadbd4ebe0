/*
 * Serializable record of one wallet recharge and its review status.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * reviewNote defaults to null, so input without it still decodes.
 */
@Serializable
data class WalletRechargeDto(
    val id: Long,
    val amount: Double,
    val method: String,
    val status: String,
    val statusLabel: String,
    val reviewNote: String? = null,
    val createdAt: String
)
