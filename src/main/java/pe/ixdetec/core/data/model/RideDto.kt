/*
 * Models a ride as read through kotlinx.serialization: fare, route, participants, seats, parcel
 * data, timeline and chat state. It also derives helpers from the status field. Status is a plain
 * string, and the helpers compare it against fixed literals. So a status outside those literal
 * sets counts as active and cannot be cancelled.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the JSON. amountToPay falls back to agreedFare, not to
 * the fare minus discountAmount. For example, agreedFare 12.5 and discountAmount 2.0 with no
 * amountToPay gives 12.5.
 */
@Serializable
data class RideDto(
    val id: Long,
    val rideRequestId: Long,
    val status: String,
    val statusLabel: String,
    val agreedFare: Double,
    val discountAmount: Double = 0.0,
    /** Lo que el pasajero paga; por defecto, la tarifa acordada. */
    val amountToPay: Double = agreedFare,
    val currency: String = "PEN",
    val paymentMethod: String = "cash",
    val serviceType: String = "urban",
    /** ride (pasajero en asiento/auto) u parcel (encomienda). */
    val kind: String = "ride",
    /** Viaje compartido. */
    val isShared: Boolean = false,
    /** Asientos del pasajero. */
    val seats: Int = 1,
    val seatCodes: List<String> = emptyList(),
    val seatLabels: List<String> = emptyList(),
    /** Datos de la encomienda, si los hay. */
    val parcel: ParcelInfo? = null,
    /** Hora programada de la reserva, si la hay. */
    val scheduledAt: String? = null,
    val originCityName: String? = null,
    val destinationCityName: String? = null,
    val origin: Place,
    val destination: Place,
    /** Paradas intermedias. */
    val stops: List<Place> = emptyList(),
    val distanceM: Int,
    val durationS: Int,
    val routePolyline: String? = null,
    val comment: String? = null,
    val driver: PublicDriver,
    val vehicle: VehicleDto,
    val passenger: PassengerBrief,
    /** Celular de la contraparte. */
    val counterpartPhone: String? = null,
    val driverLocation: DriverLocationDto? = null,
    val timeline: Timeline = Timeline(),
    val cancellationNote: String? = null,
    val payment: PaymentDto? = null,
    val myRating: Int? = null,
    val unreadMessages: Int = 0,
    /** Último mensaje de chat sin leer. */
    val lastUnreadMessage: String? = null,
) {
    /**
     * Any status other than completed or cancelled counts as active, including unknown strings.
     * The getter has no backing field, so the set is built again on each read.
     */
    val isActive get() = status !in setOf("completed", "cancelled")

    /** Se puede cancelar con el conductor asignado, en camino o ya llegado. */
    val canCancel get() = status in setOf("driver_assigned", "driver_en_route", "driver_arrived")

    /** Es una encomienda. */
    val isParcel: Boolean get() = kind == "parcel"

    /** Es una reserva programada con conductor asignado. */
    val isReservation: Boolean get() = scheduledAt != null && status == "driver_assigned"
}
