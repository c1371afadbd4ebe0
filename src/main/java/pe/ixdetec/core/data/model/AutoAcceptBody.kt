/*
 * Serializable body holding a single flag that enables or disables auto-accept.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AutoAcceptBody(
    val enabled: Boolean,
)
