/*
 * Serializable body with one required `status` string, so decoding fails if it is missing.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusBody(val status: String)
