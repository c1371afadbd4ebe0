package pe.ixdetec.passenger.ui.search

import com.google.android.gms.maps.model.LatLng
import pe.ixdetec.core.data.model.Place

/** Estado de la búsqueda de un punto: texto, resultados y, en modo mapa, el centro y su dirección. */
data class SearchState(
    val query: String = "",
    val results: List<Place> = emptyList(),
    val loading: Boolean = false,
    val message: String? = null,
    val mapMode: Boolean = false,
    val mapCenter: LatLng? = null,
    val resolvingAddress: Boolean = false,
    val mapAddress: String? = null,
)
