/*
 * Serializable driver state: a type string, an optional ride, and offers that default to an empty
 * list.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverCurrent(val type: String, val ride: RideDto? = null, val offers: List<OfferDto> = emptyList())
