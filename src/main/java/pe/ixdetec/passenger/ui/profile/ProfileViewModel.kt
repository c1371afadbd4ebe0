/*
 * Holds the profile screen state in one StateFlow that every action updates by copying. Loading
 * fetches the user and then the saved addresses in order, within one coroutine. Saving, deleting
 * and logging out each launch their own request and write the outcome back as a message, an error
 * or a changed field.
 */
package pe.ixdetec.passenger.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.ProfileUpdateBody
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.push.Push
import pe.ixdetec.passenger.AppContainer

/**
 * Profile + saved addresses (SavedAddress) + logout.
 */
class ProfileViewModel(private val c: AppContainer) : ViewModel() {

    val state = MutableStateFlow(ProfileState())

    init {
        load()
    }

    /** Perfil y luego direcciones guardadas. */
    fun load() = viewModelScope.launch {
        apiCall { c.api.me() }
            .onSuccess { u -> state.update { it.copy(user = u, name = u.name, email = u.email ?: "", error = null) } }
            .onFailure { e -> state.update { it.copy(error = e.message) } }
        // Runs only after the profile call finishes, even if it failed. A failure here sets no
        // error, so the previous address list stays.
        apiCall { c.api.addresses() }
            .onSuccess { list -> state.update { it.copy(addresses = list) } }
    }

    /**
     * Input is capped, so a 100-character name keeps its first 80. Any edit also clears the
     * success message.
     */
    fun onName(v: String) = state.update { it.copy(name = v.take(80), info = null) }
    fun onEmail(v: String) = state.update { it.copy(email = v.take(120), info = null) }

    /** Datos personales (nombre + email). */
    fun save() {
        // Snapshots the fields before launching, so edits made while the request runs are not
        // sent.
        val s = state.value
        state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // A blank email such as "  " is sent as null rather than as an empty string.
            apiCall { c.api.updateProfile(ProfileUpdateBody(name = s.name.trim(), email = s.email.trim().ifBlank { null })) }
                .onSuccess { u -> state.update { it.copy(user = u, saving = false, info = "Datos actualizados.") } }
                .onFailure { e -> state.update { it.copy(saving = false, error = e.message) } }
        }
    }

    /** Resultado de la subida de la foto de perfil. */
    fun onUser(u: UserDto) =
        state.update { it.copy(user = u, info = if (u.avatarUrl != null) "Foto actualizada." else "Foto quitada.") }

    fun onError(message: String?) = state.update { it.copy(error = message) }

    /** Borra una dirección guardada y la quita de la lista local. */
    fun deleteAddress(id: Long) = viewModelScope.launch {
        // The local list is filtered only on success, so a failed delete leaves the address
        // visible.
        apiCall { c.api.deleteAddress(id) }
            .onSuccess { state.update { s -> s.copy(addresses = s.addresses.filterNot { a -> a.id == id }) } }
            .onFailure { e -> state.update { it.copy(error = e.message) } }
    }

    /** Cierra sesión en el servidor y luego limpia la sesión local. */
    fun logout() = viewModelScope.launch {
        // Baja este dispositivo antes de cerrar sesión.
        Push.unregister(c.api)
        apiCall { c.api.logout() }   // el fallo no impide el cierre local
        // Runs whatever the server logout returned, and loggedOut is set only after the session is
        // cleared.
        c.session.clear()
        state.update { it.copy(loggedOut = true) }
    }
}
