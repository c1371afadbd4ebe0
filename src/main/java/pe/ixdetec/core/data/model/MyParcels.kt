/*
 * Groups ride requests, active rides and recent rides for serialization; any list missing from the
 * data decodes as empty.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MyParcels(
    val requests: List<RideRequestDto> = emptyList(),
    val active: List<RideDto> = emptyList(),
    val recent: List<RideDto> = emptyList()
)
