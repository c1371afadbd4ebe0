/*
 * Serializable value pairing an address string with its latitude and longitude as doubles, plus an
 * optional place name.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Place(
    val address: String,
    val lat: Double,
    val lng: Double,
    /** Nombre del lugar, si lo tiene; vacío si no. */
    val name: String = "",
)
