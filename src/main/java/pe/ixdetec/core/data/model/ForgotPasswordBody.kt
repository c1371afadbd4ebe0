/*
 * Serializable body carrying a single email string for the forgot-password request.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordBody(
    val email: String,
)
