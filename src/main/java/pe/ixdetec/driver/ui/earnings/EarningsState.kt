/*
 * Holds the earnings screen's data: the summary, the driver's rides and the last error message.
 */
package pe.ixdetec.driver.ui.earnings

import pe.ixdetec.core.data.model.Earnings
import pe.ixdetec.core.data.model.RideDto

data class EarningsState(
    val earnings: Earnings? = null,
    val rides: List<RideDto> = emptyList(),
    val error: String? = null,
)
