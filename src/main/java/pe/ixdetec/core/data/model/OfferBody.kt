/*
 * Serializable request body with an optional Double price that defaults to null when omitted.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OfferBody(
    val price: Double? = null,
)
