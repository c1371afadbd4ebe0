/*
 * Serializable driver summary; a missing rating or ridesCount decodes as zero.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DepartureDriver(
    val name: String,
    val rating: Double = 0.0,
    val ridesCount: Int = 0,
)
