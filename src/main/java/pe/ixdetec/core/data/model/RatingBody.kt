/*
 * Serializable value pairing an integer star count with an optional comment that defaults to null.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RatingBody(
    val stars: Int,
    val comment: String? = null,
)
