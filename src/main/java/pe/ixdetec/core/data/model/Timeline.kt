/*
 * Serializable record of optional timestamp strings, one per status stage, each defaulting to
 * null.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Null defaults make each key optional when decoding, so absent stages stay null.
 */
@Serializable
data class Timeline(
    val assignedAt: String? = null,
    val enRouteAt: String? = null,
    val arrivedAt: String? = null,
    val startedAt: String? = null,
    val completedAt: String? = null,
    val cancelledAt: String? = null
)
