/*
 * Serializable request body with an optional note that defaults to null when omitted.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class NoteBody(
    val note: String? = null,
)
