/*
 * Serializable user record holding identity, contact details, login-method flags, an optional
 * first-ride discount and optional passenger stats.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Only id, name, role and status lack defaults, so decoding fails when any of them is absent.
 */
@Serializable
data class UserDto(
    val id: Long,
    val name: String,
    val phone: String? = null,
    val email: String? = null,
    val role: String,
    val status: String,
    val avatarUrl: String? = null,
    val phoneVerified: Boolean = false,
    val firstRideDiscountPercent: Double? = null,
    val hasPassword: Boolean = false,
    val hasGoogle: Boolean = false,
    val passenger: PassengerStats? = null,
    val adminRole: String? = null,
) {
    /**
     * Exact, case-sensitive match on role; adminRole is not consulted.
     */
    val isAdmin: Boolean get() = role == "admin"
}
