/*
 * Carries login credentials plus app and device name as one serializable body.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(
    val email: String,
    val password: String,
    val app: String,
    val deviceName: String,
)
