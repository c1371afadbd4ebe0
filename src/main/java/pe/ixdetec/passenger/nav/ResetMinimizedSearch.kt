/*
 * Sets the shared minimized-search id back to null, its empty state.
 */
package pe.ixdetec.passenger.nav

import pe.ixdetec.passenger.AppContainer

/** Limpia la búsqueda minimizada. */
internal fun resetMinimizedSearch(container: AppContainer) {
    container.minimizedSearch.value = null
}
