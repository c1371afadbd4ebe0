package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** `rideId` opcional vincula el ticket a un viaje. */
@Serializable
data class SupportTicketBody(
    val category: String,
    val subject: String,
    val description: String,
    val rideId: Long? = null,
)
