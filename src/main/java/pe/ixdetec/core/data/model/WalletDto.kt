/*
 * Describes a serializable wallet snapshot: balance, limits, commission rate, recharge rules,
 * pending recharges and transactions.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Only balance lacks a default, so decoding requires it; any other field may be absent.
 */
@Serializable
data class WalletDto(
    val currency: String = "PEN",
    val balance: Double,
    val minBalance: Double = 0.0,
    val canWork: Boolean = true,
    val commissionRate: Double = 0.10,
    val recharge: RechargeRules = RechargeRules(),
    val pendingRecharges: List<WalletRechargeDto> = emptyList(),
    val transactions: List<WalletTransactionDto> = emptyList()
)
