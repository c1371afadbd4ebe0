/*
 * Fetches the parcel list each time load() is called and publishes the outcome through state for
 * anything observing it.
 */
package pe.ixdetec.passenger.ui.parcels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.passenger.AppContainer

class ParcelsViewModel(private val c: AppContainer) : ViewModel() {
    val state = MutableStateFlow(ParcelsState())
    fun load() = viewModelScope.launch {
        // A success clears any earlier error, while a failure keeps the previously loaded parcels
        // and only sets the message.
        apiCall { c.api.myParcels() }
            .onSuccess { data -> state.update { it.copy(parcels = data, error = null) } }
            .onFailure { e -> state.update { it.copy(error = e.message) } }
    }
}
