/*
 * Serializable wrapper pairing an optional driver profile with an optional welcome bonus amount.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverProfileEnvelope(
    val profile: DriverProfileDto? = null,
    val welcomeBonus: Double? = null
)
