/*
 * Holds the performance screen's loaded data and last error message.
 */
package pe.ixdetec.driver.ui.performance

import pe.ixdetec.core.data.model.PerformanceDto

data class PerformanceState(
    val data: PerformanceDto? = null,
    val error: String? = null,
)
