package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of decoded input, and a missing privateReferenceFare or
 * sharedSeatFare then takes the decoded referenceFare, so 12.5 fills both.
 */
@Serializable
data class QuoteResponse(
    val distanceM: Int,
    val durationS: Int,
    val routePolyline: String? = null,
    val routeIsApproximate: Boolean,
    val referenceFare: Double,
    val minOffer: Double,
    val maxOffer: Double,
    val privateReferenceFare: Double = referenceFare,
    val sharedSeatFare: Double = referenceFare,
    val currency: String = "PEN",
    val disclaimer: String = "",
)
