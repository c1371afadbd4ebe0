/*
 * Serializable body pairing an ID token with app and device names.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Phone, name and acceptTerms default to null, so callers may omit them.
 */
@Serializable
data class GoogleAuthBody(
    val idToken: String,
    val app: String,
    val deviceName: String,
    val phone: String? = null,
    val name: String? = null,
    val acceptTerms: Boolean? = null,
)
