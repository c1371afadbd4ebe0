package pe.ixdetec.passenger.trip

import pe.ixdetec.core.data.model.ParcelBody
import pe.ixdetec.core.data.model.Place

/** Estado del destino en curso. [parcel] distingue el borrador de encomienda. */
data class TripDraft(
    val origin: Place? = null,
    val destination: Place? = null,
    val stops: List<Place> = emptyList(),
    /** true cuando el origen se fijó con una ubicación imprecisa. */
    val originImprecise: Boolean = false,
    /** Null en un viaje normal; presente en el borrador de encomienda. */
    val parcel: ParcelBody? = null,
    /** Foto de entrega tomada en el borrador; se sube tras crear la solicitud. */
    val parcelPhoto: ByteArray? = null,
)
