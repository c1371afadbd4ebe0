/*
 * Serializable holder for ride request and ride lists; both default to empty.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Reservations(
    val requests: List<RideRequestDto> = emptyList(),
    val rides: List<RideDto> = emptyList(),
)
