/*
 * Reads the delivery photo held in the shared trip draft and posts it as a JPEG multipart part for
 * the given request, so it must run after the request is created and before the draft's photo is
 * cleared.
 */
package pe.ixdetec.passenger.trip

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.passenger.AppContainer

/**
 * Sube la foto de entrega de una encomienda a la solicitud ya creada. No hace nada si el
 * borrador no tiene foto o la solicitud no es una encomienda; el resultado se ignora.
 */
internal suspend fun uploadParcelPhoto(c: AppContainer, request: RideRequestDto) {
    val jpeg = c.tripDraft.state.value.parcelPhoto ?: return
    if (request.parcel == null) return
    val part = MultipartBody.Part.createFormData(
        name = "photo",
        filename = "encomienda.jpg",
        body = jpeg.toRequestBody("image/jpeg".toMediaType()),
    )
    // Whatever apiCall returns is discarded, so a failed upload is not reported to the caller.
    apiCall { c.api.uploadParcelPhoto(request.id, part) }
}
