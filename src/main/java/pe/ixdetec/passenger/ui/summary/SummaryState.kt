/*
 * Holds summary values; the defaults mean no ride, zero stars, an empty comment, not sending, not
 * rated and no message.
 */
package pe.ixdetec.passenger.ui.summary

import pe.ixdetec.core.data.model.RideDto

data class SummaryState(
    val ride: RideDto? = null,
    val stars: Int = 0,
    val comment: String = "",
    val sending: Boolean = false,
    val rated: Boolean = false,
    val info: String? = null,
    val error: String? = null
)
