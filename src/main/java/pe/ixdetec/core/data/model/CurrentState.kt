/*
 * State tagged by a type string, optionally holding a ride or ride request, each null when absent.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CurrentState(
    val type: String,
    val ride: RideDto? = null,
    val rideRequest: RideRequestDto? = null,
)
