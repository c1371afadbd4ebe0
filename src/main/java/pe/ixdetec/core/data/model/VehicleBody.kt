/*
 * Holds a vehicle's details as one serializable value, with no validation or defaults.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization maps each property to a same-named field, and all are required.
 */
@Serializable
data class VehicleBody(
    val vehicleCategoryId: Long,
    val plate: String,
    val brand: String,
    val model: String,
    val year: Int,
    val color: String,
)
