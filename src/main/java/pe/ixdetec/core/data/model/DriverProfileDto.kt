/*
 * Describes a driver profile decoded by kotlinx.serialization, where defaulted fields may be
 * absent from the input and approval derives from the status string.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverProfileDto(
    val id: Long,
    val status: String,
    val statusLabel: String,
    val reviewNote: String? = null,
    val cityId: Long? = null,
    val isOnline: Boolean = false,
    val rating: Double = 5.0,
    val ridesCount: Int = 0,
    val photoUrl: String? = null,
    val licenseNumber: String? = null,
    val licenseExpiresAt: String? = null,
    val vehicle: VehicleDto? = null,
    val documents: List<DriverDocumentDto> = emptyList(),
    val walletBalance: Double = 0.0,
    val canWork: Boolean = true,
) {
    /**
     * Exact, case-sensitive match, so "Approved" or any other status yields false.
     */
    val isApproved: Boolean get() = status == "approved"
}
