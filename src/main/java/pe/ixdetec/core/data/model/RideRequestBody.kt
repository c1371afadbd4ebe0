package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Ride request body; `cityId` is required. */
@Serializable
data class RideRequestBody(
    val cityId: Long,
    val destinationCityId: Long? = null,
    val vehicleCategoryId: Long,
    val originAddress: String,
    val originLat: Double,
    val originLng: Double,
    val destinationAddress: String,
    val destinationLat: Double,
    val destinationLng: Double,
    val offeredFare: Double? = null,
    val paymentMethod: String? = null,
    val comment: String? = null,
    val serviceType: String? = null,
    val scheduledAt: String? = null,
    val promoCode: String? = null,
    val kind: String? = null,
    val parcel: ParcelBody? = null,
    val isShared: Boolean = false,
    val seats: Int? = null,
    val departNow: Boolean = false,
    val stops: List<Place>? = null,
    /** Seat codes to reserve. */
    val seatCodes: List<String>? = null,
)
