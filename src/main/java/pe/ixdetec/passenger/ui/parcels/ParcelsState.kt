package pe.ixdetec.passenger.ui.parcels

import pe.ixdetec.core.data.model.MyParcels

/** Estado de "Mis envíos". */
data class ParcelsState(
    val parcels: MyParcels? = null,
    val error: String? = null,
)
