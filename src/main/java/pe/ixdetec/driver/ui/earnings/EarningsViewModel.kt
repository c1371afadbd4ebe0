/*
 * Fetches the earnings summary and then the driver's rides through the container's API on the
 * view-model scope, copying each result into one state flow that the screen observes.
 */
package pe.ixdetec.driver.ui.earnings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.driver.DriverContainer

class EarningsViewModel(private val c: DriverContainer) : ViewModel() {
    val state = MutableStateFlow(EarningsState())

    /**
     * Starting the fetch at construction fills the state with no call from the screen.
     */
    init { load() }

    fun load(): Job = viewModelScope.launch {
        apiCall { c.api.earnings() }
            .onSuccess { e -> state.update { it.copy(earnings = e, error = null) } }
            .onFailure { e -> state.update { it.copy(error = e.message) } }
        // Runs only after the earnings call returns, even when that call fails.
        apiCall { c.api.rides("driver") }.onSuccess { p ->
            state.update { it.copy(rides = p.data) }
        }
    }
}
