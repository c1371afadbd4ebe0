/*
 * Fetches the current user and driver profile into one state flow on creation, lets the screen
 * push a new user or error, and runs logout as ordered server and local steps that end by setting
 * loggedOut.
 */
package pe.ixdetec.driver.ui.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.OnlineBody
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.push.Push
import pe.ixdetec.driver.DriverContainer

class AccountViewModel(
    internal val c: DriverContainer,
) : ViewModel() {
    val state = MutableStateFlow(AccountState())

    init {
        viewModelScope.launch {
            // A failed user fetch is not reported; user just stays null and only the profile
            // result sets error.
            val user = apiCall { c.api.me() }.getOrNull()
            apiCall { c.api.driverProfile() }
                .onSuccess { state.update { s -> s.copy(user = user, profile = it.profile) } }
                .onFailure { state.update { s -> s.copy(user = user, error = it.message) } }
        }
    }

    fun onUser(u: UserDto) {
        state.update { it.copy(user = u, error = null) }
    }

    fun onError(message: String?) {
        state.update { it.copy(error = message) }
    }

    /**
     * The apiCall results are ignored, so a failed server call never stops the local logout.
     */
    fun logout(): Job =
        viewModelScope.launch {
            apiCall { c.api.setOnline(OnlineBody(false)) }
            Push.unregister(c.api)
            apiCall { c.api.logout() }
            // loggedOut is set only after the session is cleared.
            c.session.clear()
            state.update { it.copy(loggedOut = true) }
        }
}
