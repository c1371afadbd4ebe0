/*
 * Carries a driver's registration fields and nested vehicle, encoded and decoded through
 * kotlinx.serialization.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Serialization requires VehicleBody to be serializable too.
 */
@Serializable
data class DriverRegisterBody(
    val cityId: Long,
    val dniNumber: String,
    val licenseNumber: String,
    val licenseExpiresAt: String,
    val vehicle: VehicleBody,
)
