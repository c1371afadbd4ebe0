/*
 * Serializable wrapper for a list of place suggestions; a missing data field decodes as empty.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PlacesResponse(val data: List<PlaceSuggestion> = emptyList())
