/*
 * Serializable cancellation body whose reason id and note are both optional, defaulting to null.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelRideBody(
    val cancellationReasonId: Long? = null,
    val note: String? = null,
)
