package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Earnings summary.
 *
 * @property currency Currency code, default "PEN".
 * @property today Stats for today.
 * @property week Stats for the week.
 * @property month Stats for the month.
 * @property walletBalance Current wallet balance.
 * @property commissionRate Commission rate, default 0.10 (10%).
 * @property promoCredit Promo credit.
 */
@Serializable
data class Earnings(
    val currency: String = "PEN",
    val today: EarningsPeriod,
    val week: EarningsPeriod,
    val month: EarningsPeriod,
    val walletBalance: Double = 0.0,
    val commissionRate: Double = 0.10,
    val promoCredit: Double = 0.0
)
