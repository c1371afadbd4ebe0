/*
 * Serializable request body holding a single offered fare amount as a Double.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class FareBody(
    val offeredFare: Double
)
