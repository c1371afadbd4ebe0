/*
 * Serializable driver document record; a missing reviewNote decodes as null.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DriverDocumentDto(
    val id: Long,
    val type: String,
    val status: String,
    val reviewNote: String? = null,
)
