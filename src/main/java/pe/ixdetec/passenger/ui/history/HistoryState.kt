/*
 * Holds ride history state: type and status filters, paging from page one, and rides null by
 * default.
 */
package pe.ixdetec.passenger.ui.history

import pe.ixdetec.core.data.model.RideDto

data class HistoryState(
    val rides: List<RideDto>? = null,
    val type: TypeFilter = TypeFilter.ALL,
    val status: StatusFilter = StatusFilter.ALL,
    val page: Int = 1,
    val hasMore: Boolean = false,
    val loadingMore: Boolean = false,
    val error: String? = null
)
