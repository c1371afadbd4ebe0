/*
 * Keeps one trip draft in a StateFlow exposed read-only, and changes it only through atomic update
 * calls so that concurrent edits cannot overwrite each other. Parcel mode and route editing share
 * this draft: entering parcel mode wipes the destination and stops, while clearing the parcel
 * leaves the origin and route as they are.
 */
package pe.ixdetec.passenger.trip

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import pe.ixdetec.core.data.model.ParcelBody
import pe.ixdetec.core.data.model.Place

/** Máximo de paradas intermedias. */
internal const val MAX_STOPS = 2

/** Estado del borrador de viaje en curso. */
class TripDraftStore {
    private val _state = MutableStateFlow(TripDraft())
    val state: StateFlow<TripDraft> = _state

    fun set(field: PointField, place: Place, imprecise: Boolean = false) = _state.update {
        when (field) {
            PointField.ORIGIN -> it.copy(origin = place, originImprecise = imprecise)
            PointField.DESTINATION -> it.copy(destination = place)
            // Places past MAX_STOPS are dropped: with two stops already set, adding a third keeps
            // the first two.
            PointField.STOP -> it.copy(stops = (it.stops + place).take(MAX_STOPS))
        }
    }

    fun removeStop(index: Int) = _state.update {
        // An index outside the list matches no element, so the stops stay unchanged.
        it.copy(stops = it.stops.filterIndexed { i, _ -> i != index })
    }

    /** Quitar el destino también quita las paradas. */
    fun clearDestination() = _state.update {
        it.copy(destination = null, stops = emptyList())
    }

    /**
     * Entra al modo encomienda: limpia destino y paradas y guarda [parcel] con la [photo]
     * opcional, que se sube tras crear la solicitud.
     */
    fun setParcel(parcel: ParcelBody, photo: ByteArray? = null) = _state.update {
        it.copy(destination = null, stops = emptyList(), parcel = parcel, parcelPhoto = photo)
    }

    fun clearParcel() = _state.update { it.copy(parcel = null, parcelPhoto = null) }
}
