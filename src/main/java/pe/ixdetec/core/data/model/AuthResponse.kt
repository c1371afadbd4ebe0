package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/** Respuesta de login/registro: token de sesión y usuario. */
@Serializable
data class AuthResponse(
    val token: String,
    val user: UserDto,
)
