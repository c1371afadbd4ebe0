/*
 * Serializable optional name and email, each defaulting to null when not supplied.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateBody(
    val name:  String? = null,
    val email: String? = null
)
