/*
 * Serializable offer for a ride request, with price, status, expiry and optional driver, vehicle
 * and pickup details.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * If the JSON has no priceTotal, it takes the value of price; other missing optional fields decode
 * as null.
 */
@Serializable
data class OfferDto(
    val id: Long,
    val rideRequestId: Long,
    val price: Double,
    val priceTotal: Double = price,
    val isCounterOffer: Boolean,
    val etaS: Int? = null,
    val distanceToPickupM: Int? = null,
    val status: String,
    val expiresAt: String,
    val driver: PublicDriver? = null,
    val vehicle: VehicleDto? = null,
)
