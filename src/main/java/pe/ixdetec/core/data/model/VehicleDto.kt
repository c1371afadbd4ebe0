package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class VehicleDto(
    val plate: String,
    val brand: String,
    val model: String,
    val color: String,
    val year: Int,
    val category: CategoryRef? = null,
)
