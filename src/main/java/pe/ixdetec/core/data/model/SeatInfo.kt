/*
 * Serializable seat with code and label; taken and mine default to false when omitted.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SeatInfo(
    val code: String,
    val label: String,
    val taken: Boolean = false,
    val mine: Boolean = false,
)
