package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

// Dirección guardada.
@Serializable
data class SavedAddress(
    val id: Long,
    val label: String,
    val type: String,
    val address: String,
    val lat: Double,
    val lng: Double,
)
