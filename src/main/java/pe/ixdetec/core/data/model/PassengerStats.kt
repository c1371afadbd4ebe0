package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * KPIs del pasajero:
 *  - [rating]: calificación del pasajero
 *  - [ridesCount]: cantidad de viajes
 * Cada uno queda en null si falta.
 */
@Serializable
data class PassengerStats(
    val rating: Double? = null,
    val ridesCount: Int? = null,
)
