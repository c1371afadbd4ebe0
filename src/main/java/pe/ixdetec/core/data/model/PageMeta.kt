/*
 * Serializable paging position; missing fields decode as page one of one.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PageMeta(
    val currentPage: Int = 1,
    val lastPage: Int = 1,
)
