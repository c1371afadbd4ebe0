/*
 * Narrows vehicle categories to those able to serve a request, picking the rule by whether a
 * parcel is sent and whether the trip is intercity, keeping list order.
 */
package pe.ixdetec.passenger.ui.common

import pe.ixdetec.core.data.model.ParcelBody
import pe.ixdetec.core.data.model.VehicleCategory

/**
 * Filtra las categorías disponibles según el envío: con paquete, solo las que admiten su
 * tamaño y, según el tramo, operan interciudad o llevan paquetes en ciudad.
 * Sin paquete: solo aptas para pasajeros (y, en interciudad, que operen ese segmento).
 */
fun List<VehicleCategory>.availableFor(
    parcel: ParcelBody?,
    intercity: Boolean = false,
): List<VehicleCategory> = filter { c ->
    when {
        parcel == null -> c.carriesPassengers && (!intercity || c.allowsIntercity)
        // Intercity parcels ignore parcelsInCity; only intercity permission and the size list
        // count.
        intercity -> c.allowsIntercity && parcel.size in c.parcelSizes
        else -> c.parcelsInCity && parcel.size in c.parcelSizes
    }
}
