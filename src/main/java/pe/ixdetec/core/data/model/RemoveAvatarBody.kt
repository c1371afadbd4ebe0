/*
 * Serializable body with one removeAvatar flag, true unless another value is passed.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RemoveAvatarBody(val removeAvatar: Boolean = true)
