/*
 * Serializable reply holding an optional token and user, a needsProfile flag, name and email.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to null or false.
 */
@Serializable
data class GoogleAuthResponse(
    val token: String? = null,
    val user: UserDto? = null,
    val needsProfile: Boolean = false,
    val name: String? = null,
    val email: String? = null,
)
