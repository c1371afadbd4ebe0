/*
 * Immutable profile screen snapshot whose defaults give an empty, idle state with no user, blank
 * fields, no addresses and no messages.
 */
package pe.ixdetec.passenger.ui.profile

import pe.ixdetec.core.data.model.SavedAddress
import pe.ixdetec.core.data.model.UserDto

data class ProfileState(
    val user: UserDto? = null,
    val name: String = "",
    val email: String = "",
    val addresses: List<SavedAddress> = emptyList(),
    val saving: Boolean = false,
    val info: String? = null,
    val error: String? = null,
    val loggedOut: Boolean = false
)
