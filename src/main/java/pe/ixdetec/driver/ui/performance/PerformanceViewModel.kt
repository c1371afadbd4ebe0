/*
 * Fetches the driver's performance data as soon as the view model is created and publishes it as
 * read-only state. On success it stores the data and clears any error. On failure it keeps the
 * previous data and records the exception message.
 */
package pe.ixdetec.driver.ui.performance

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.driver.DriverContainer

class PerformanceViewModel(private val c: DriverContainer) : ViewModel() {
    private val _state = MutableStateFlow(PerformanceState())
    val state: StateFlow<PerformanceState> = _state

    init { load() }

    /**
     * Calling this again retries the fetch; each call launches a new coroutine, and the returned
     * Job lets the caller wait for it or cancel it.
     */
    fun load(): Job = viewModelScope.launch {
        apiCall { c.api.driverPerformance() }
            .onSuccess { d -> _state.update { it.copy(data = d, error = null) } }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }
}
