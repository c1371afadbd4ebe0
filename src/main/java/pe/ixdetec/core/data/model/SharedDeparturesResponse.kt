/*
 * Serializable wrapper for shared departures under `data`, which decodes to an empty list when
 * absent.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class SharedDeparturesResponse(
    val data: List<SharedDeparture> = emptyList()
)
