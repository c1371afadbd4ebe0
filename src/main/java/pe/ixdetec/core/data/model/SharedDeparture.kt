/*
 * Holds one shared departure for kotlinx.serialization, with its schedule, price per seat, seat
 * counts and optional cities, seats, driver and vehicle.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Properties without defaults are required, so decoding fails when any of them is missing.
 */
@Serializable
data class SharedDeparture(
    val id: Long,
    val scheduledAt: String,
    val originCityName: String? = null,
    val destinationCityName: String? = null,
    val pricePerSeat: Double,
    val seatsTotal: Int,
    val seatsFree: Int,
    val joined: Boolean = false,
    val seats: List<SeatInfo> = emptyList(),
    val driver: DepartureDriver? = null,
    val vehicle: DepartureVehicle? = null,
)
