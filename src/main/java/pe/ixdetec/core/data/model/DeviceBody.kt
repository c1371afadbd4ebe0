/*
 * Serializable body carrying a device token, with app defaulting to null when absent.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class DeviceBody(val token: String, val app: String? = null)
