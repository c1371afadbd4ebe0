/*
 * Decodes a generic page of items with optional paging metadata, and works out from that metadata
 * whether more pages follow.
 */
package pe.ixdetec.core.data.model

import kotlinx.serialization.Serializable

/**
 * Página de resultados con `{ data:[...], meta }`.
 * [hasMore] es true mientras la página actual sea menor que la última.
 */
@Serializable
data class Page<T>(
    val data: List<T>,
    val meta: PageMeta? = null,
) {
    /**
     * A missing meta always gives false; for example, currentPage 2 of lastPage 3 gives true, and
     * 3 of 3 gives false.
     */
    val hasMore: Boolean get() = meta != null && meta.currentPage < meta.lastPage
}
