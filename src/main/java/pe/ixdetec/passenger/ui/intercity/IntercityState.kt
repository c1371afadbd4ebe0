/*
 * Holds the intercity booking form as one immutable value, with getters that resolve the chosen
 * ids against the loaded lists and derive seats, price, total and error messages. Every derived
 * value is recomputed on each read, so a copy with changed fields is validated again without extra
 * calls. scheduleError also reads the clock, so the same state can pass now and fail later.
 */
package pe.ixdetec.passenger.ui.intercity

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.PromoValidation
import pe.ixdetec.core.data.model.QuoteResponse
import pe.ixdetec.core.data.model.SharedDeparture
import pe.ixdetec.core.data.model.VehicleCategory

data class IntercityState(
    val cities: List<City> = emptyList(),
    val categories: List<VehicleCategory> = emptyList(),
    // Ruta.
    val originCityId: Long? = null,
    val destinationCityId: Long? = null,
    // Cuándo: fecha + hora (default día siguiente a las 08:00).
    val date: LocalDate = LocalDate.now(ZoneId.of("America/Lima")).plusDays(1),
    val time: LocalTime = LocalTime.of(8, 0),
    /** "Salir ahora": omite la validación de la hora de salida. */
    val departNow: Boolean = false,
    /** Referencia del destino. */
    val destinationReference: String = "",
    // Vehículo.
    val categoryId: Long? = null,
    // Compartido.
    val shared: Boolean = false,
    /** Códigos de asientos elegidos. */
    val seatCodes: List<String> = listOf("front"),
    val departures: List<SharedDeparture> = emptyList(),
    val joining: Boolean = false,
    val joinedRideId: Long? = null,
    // Cotización.
    val quote: QuoteResponse? = null,
    val priceText: String = "",
    val paymentMethod: String = "cash",
    val comment: String = "",
    val promo: PromoValidation? = null,
    val loading: Boolean = true,
    val quoting: Boolean = false,
    val submitting: Boolean = false,
    val error: String? = null,
    val createdRequestId: Long? = null,
) {
    /**
     * Null when the id is unset or the cities list does not hold it yet.
     */
    val originCity: City? get() = cities.firstOrNull { it.id == originCityId }
    val destinationCity: City? get() = cities.firstOrNull { it.id == destinationCityId }
    val category: VehicleCategory? get() = categories.firstOrNull { it.id == categoryId }

    /** Cuántos asientos ofrece el vehículo elegido. */
    val maxSeats: Int get() = (category?.seats ?: 4).coerceAtLeast(1)
    /**
     * An empty selection still counts as one seat here, so totals never drop to zero; seatError
     * reports that case separately.
     */
    val seats: Int get() = seatCodes.size.coerceAtLeast(1)
    /** Compartido exige al menos un asiento. */
    val seatError: String? get() = if (shared && seatCodes.isEmpty()) "Elige al menos un asiento." else null

    /**
     * Accepts a comma decimal, so "12,50" becomes 12.5; text that does not parse gives null.
     */
    val price: Double? get() = priceText.replace(',', '.').toDoubleOrNull()
    /** En compartido el precio es por asiento → total = asientos × precio. */
    val total: Double? get() = price?.let { if (shared) seats * it else it }

    /**
     * Built in the same zone as the "now" it is compared with in scheduleError.
     */
    val departure: ZonedDateTime get() = ZonedDateTime.of(date, time, ZoneId.of("America/Lima"))
    val scheduleError: String?
        get() = if (!departNow && departure.isBefore(ZonedDateTime.now(ZoneId.of("America/Lima")).plusMinutes(60)))
            "La salida debe ser al menos 60 minutos desde ahora." else null
    val priceError: String?
        get() {
            // With no quote there are no bounds, so no error. Bounds check the entered price, not
            // the total: minOffer 20 and priceText "15" return the minimum message with 20.00.
            val q = quote ?: return null
            val p = price ?: return "Ingresa un monto"
            return when {
                p < q.minOffer -> "El mínimo para este viaje es S/ %.2f".format(q.minOffer)
                p > q.maxOffer -> "El máximo para este viaje es S/ %.2f".format(q.maxOffer)
                else -> null
            }
        }
}
