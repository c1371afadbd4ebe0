/*
 * Holds account registration fields, including terms acceptance, app and device name, for kotlinx
 * serialization.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterBody(
    val name: String,
    val email: String,
    val phone: String,
    val password: String,
    val acceptTerms: Boolean,
    val app: String,
    val deviceName: String
)
