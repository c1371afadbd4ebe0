/*
 * Holds one ride request as a kotlinx.serialization data class, together with its route, fares,
 * seats and the driver offers made so far. Most fields have defaults, so JSON that omits them
 * still decodes. When fareTotal is missing it takes the decoded offeredFare, so a request with
 * offeredFare 12.5 and no fareTotal gets a fareTotal of 12.5.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Solicitud de viaje con las [offers] enviadas hasta ahora.
 */
@Serializable
data class RideRequestDto(
    val id: Long,
    val status: String,
    val statusLabel: String,
    val serviceType: String = "urban",
    val kind: String = "ride",
    val parcel: ParcelInfo? = null,
    val cityId: Long,
    val cityName: String? = null,
    val destinationCityId: Long? = null,
    val destinationCityName: String? = null,
    val scheduledAt: String? = null,
    val pendingOffers: Int? = null,
    val vehicleCategory: CategoryRef? = null,
    val origin: Place,
    val destination: Place,
    val stops: List<Place> = emptyList(),
    val distanceM: Int,
    val durationS: Int,
    val routePolyline: String? = null,
    val routeIsApproximate: Boolean = true,
    val referenceFare: Double,
    val offeredFare: Double,
    val currency: String = "PEN",
    val paymentMethod: String = "cash",
    val comment: String? = null,
    val promotion: PromoRule? = null,
    val expiresAt: String,
    val distanceToPickupM: Int? = null,
    val passenger: PassengerBrief? = null,
    val offers: List<OfferDto> = emptyList(),
    /** Id del viaje asociado, si existe. */
    val rideId: Long? = null,
    val isShared: Boolean = false,
    /** Asientos contratados; [seatCodes]/[seatLabels] identifican cada asiento. */
    val seats: Int = 1,
    val seatCodes: List<String> = emptyList(),
    val seatLabels: List<String> = emptyList(),
    val fareTotal: Double = offeredFare,
    val autoAccept: Boolean = false,
) {
    /**
     * This getter has no backing field, so it is never serialized. It is true only when kind is
     * exactly "parcel", a case-sensitive match. With the default kind "ride" it is false.
     */
    val isParcel: Boolean get() = kind == "parcel"
}
