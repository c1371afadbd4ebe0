package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Motivo de cancelación.
 */
@Serializable
data class CancellationReason(
    val id: Long,
    val code: String,
    val label: String,
)
