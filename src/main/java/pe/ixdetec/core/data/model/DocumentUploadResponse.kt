/*
 * Serializable result of a document upload: a numeric id plus type and status strings.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DocumentUploadResponse(val id: Long, val type: String, val status: String)
