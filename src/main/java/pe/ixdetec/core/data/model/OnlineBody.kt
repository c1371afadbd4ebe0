/*
 * Serializable body holding one online flag; it has no default, so decoding fails when the field
 * is missing.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class OnlineBody(val online: Boolean)
