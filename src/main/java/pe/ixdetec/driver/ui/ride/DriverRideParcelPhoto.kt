/*
 * Downloads a ride's parcel photo as a raw OkHttp response body.
 */
package pe.ixdetec.driver.ui.ride

import okhttp3.ResponseBody
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.model.RideDto

/** Descarga la foto de la encomienda del viaje [ride]. */
suspend fun fetchParcelPhoto(api: RumboApi, ride: RideDto): ResponseBody {
    // Only ride.id is sent; the caller must close the returned body.
    return api.rideParcelPhoto(ride.id)
}
