/*
 * Holds the passenger's ride history in a state flow and fills it page by page from the rides API.
 * Filter changes and load() cancel any running request and refetch page 1; loadMore() requests the
 * next page, and fetch() merges each response.
 */
package pe.ixdetec.passenger.ui.history

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.passenger.AppContainer

/**
 * ViewModel del historial: "Cargar más" incrementa `page`; al cambiar un filtro
 * se recarga desde page 1.
 */
class HistoryViewModel(private val c: AppContainer) : ViewModel() {
    val state = MutableStateFlow(HistoryState())
    private var job: Job? = null

    init { load() }

    fun setType(t: TypeFilter) { state.update { it.copy(type = t) }; load() }
    fun setStatus(s: StatusFilter) { state.update { it.copy(status = s) }; load() }

    /** Recarga desde page 1. */
    fun load() {
        job?.cancel()
        // Null rides marks the list as not yet loaded, and hasMore false stops loadMore() until
        // page 1 answers.
        state.update { it.copy(rides = null, page = 1, hasMore = false, error = null) }
        job = viewModelScope.launch { fetch(1) }
    }

    fun loadMore() {
        val s = state.value
        // The loadingMore guard keeps repeated taps from requesting the same page twice.
        if (!s.hasMore || s.loadingMore) return
        state.update { it.copy(loadingMore = true) }
        job = viewModelScope.launch { fetch(s.page + 1) }
    }

    // La página 1 reemplaza la lista; las siguientes se agregan al final.
    private suspend fun fetch(page: Int) {
        val s = state.value
        apiCall { c.api.rides("passenger", page, s.type.api, s.status.api) }
            .onSuccess { res ->
                state.update {
                    // Example: with 20 rides shown, a page 2 response of 20 gives 40 rides and
                    // page 2; a failure keeps existing rides and stores the error message.
                    it.copy(
                        rides = if (page == 1) res.data else (it.rides ?: emptyList()) + res.data,
                        page = page, hasMore = res.hasMore, loadingMore = false,
                    )
                }
            }
            .onFailure { e -> state.update { it.copy(rides = it.rides ?: emptyList(), loadingMore = false, error = e.message) } }
    }
}
