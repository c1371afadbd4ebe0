/*
 * Immutable account-screen snapshot: fetched user and profile, last error, logout-done flag.
 */
package pe.ixdetec.driver.ui.account

import pe.ixdetec.core.data.model.DriverProfileDto
import pe.ixdetec.core.data.model.UserDto

data class AccountState(
    val user: UserDto? = null,
    val profile: DriverProfileDto? = null,
    val error: String? = null,
    val loggedOut: Boolean = false,
)
