/*
 * Serializable payload carrying selected seat codes, an origin address with latitude and
 * longitude, and an optional destination, payment method and comment.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class JoinDepartureBody(
    val seatCodes: List<String>,
    val originAddress: String,
    val originLat: Double,
    val originLng: Double,
    val destinationAddress: String? = null,
    val paymentMethod: String? = null,
    val comment: String? = null,
)
