/*
 * Drives one driver's ride screen by keeping a single state flow up to date. It polls the ride
 * every four seconds and subscribes to the ride's private realtime channel. Status changes,
 * cancellation and parcel delivery share an `acting` guard, and each one replaces the ride with
 * the server's answer. If one of them fails, the ride is re-fetched. Payment confirmation and
 * passenger rating set sticky flags instead.
 */
package pe.ixdetec.driver.ui.ride

import android.content.Context
import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.CancelRideBody
import pe.ixdetec.core.data.model.RatingBody
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.data.model.StatusBody
import pe.ixdetec.core.ui.common.PollingViewModel
import pe.ixdetec.core.util.ImageCompressor
import pe.ixdetec.driver.DriverContainer

/** Siguiente estado que el conductor puede ejecutar (viaje o encomienda) y la etiqueta de la accion, o null. */
fun nextStep(status: String, parcel: Boolean = false): Pair<String, String>? = when (status) {
    "driver_assigned" -> "driver_en_route" to if (parcel) "Voy a recoger la encomienda" else "Voy en camino"
    "driver_en_route" -> "driver_arrived" to "Llegué al punto de recogida"
    "driver_arrived" -> "in_progress" to if (parcel) "Ya tengo la encomienda" else "Iniciar viaje"
    "in_progress" -> "completed" to if (parcel) "Entregar encomienda" else "Finalizar viaje"
    else -> null
}

/**
 * Sigue el viaje del conductor: refresco por polling, acciones de avance de
 * estado, cancelación del viaje, entrega de encomiendas, confirmación del pago
 * y valoración del pasajero.
 */
class DriverRideViewModel(
    private val c: DriverContainer,
    private val rideId: Long,
) : PollingViewModel() {

    /**
     * Single source of UI state; every path below changes it only through `update`.
     */
    private val _state = MutableStateFlow(DriverRideState())
    val state: StateFlow<DriverRideState> = _state

    init {
        // Refresh runs every 4000 ms until `refresh` sees the ride is no longer active.
        startPolling(4000L) { refresh() }
        listen(c.realtime, "private-ride.$rideId")
        viewModelScope.launch {
            // Reasons load once per view model; on failure they keep their default from
            // `DriverRideState`.
            apiCall { c.api.cancellationReasons() }.onSuccess { r ->
                _state.update { it.copy(reasons = r) }
            }
        }
    }

    /** Error of the last failed load; a load that works again clears only this one, not an action's. */
    private var loadError: String? = null

    private suspend fun refresh() {
        apiCall { c.api.ride(rideId) }
            .onSuccess { ride ->
                val stale = loadError
                loadError = null
                _state.update {
                    // `paymentConfirmed` and `rated` only go from false to true. If
                    // `confirmPayment` already set the flag and a later poll reports a payment
                    // status of "pending", the flag stays true.
                    it.copy(
                        ride = ride, error = it.error.takeIf { e -> e != stale },
                        paymentConfirmed = it.paymentConfirmed || ride.payment?.status == "confirmed",
                        rated = it.rated || ride.myRating != null,
                    )
                }
                // After this point only failed actions trigger further refreshes, because those
                // call `refresh` directly.
                if (!ride.isActive) stopPolling()
            }
            .onFailure { e -> loadError = e.message; _state.update { it.copy(error = e.message) } }
    }

    /** Avanza el viaje al estado indicado. */
    fun advance(status: String) = act { c.api.updateRideStatus(rideId, StatusBody(status)) }

    /** Cancela el viaje con un motivo opcional. */
    fun cancel(reasonId: Long?) = act { c.api.cancelRide(rideId, CancelRideBody(reasonId)) }

    /**
     * Entrega la encomienda con el código que indica el destinatario y la foto
     * del paquete entregado. La foto se convierte a JPEG antes de subirla.
     */
    fun deliver(context: Context, code: String, photo: Uri) {
        // Shares the `acting` guard with `act`, so a second tap during any in-flight action is
        // ignored.
        if (_state.value.acting) return
        _state.update { it.copy(acting = true, error = null) }
        viewModelScope.launch {
            val jpeg = ImageCompressor.toJpeg(context, photo)
            // If the photo can't be converted, `acting` is cleared so the driver can retry with
            // another photo without any request being sent.
            if (jpeg == null) {
                _state.update { it.copy(acting = false, error = "No se pudo leer la foto. Toma otra.") }
                return@launch
            }
            // For ride 42 the upload is a form part named "photo" with filename entrega-42.jpg.
            val part = MultipartBody.Part.createFormData(
                "photo", "entrega-$rideId.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()),
            )
            apiCall { c.api.deliverParcel(rideId, code.toRequestBody("text/plain".toMediaType()), part) }
                .onSuccess { ride -> _state.update { it.copy(ride = ride, acting = false) } }
                // Tras el error refrescamos para traer el estado real del viaje.
                .onFailure { e -> _state.update { it.copy(acting = false, error = e.message) }; refresh() }
        }
    }

    /**
     * Shared by `advance` and `cancel`. It sets `acting` and clears the old error before
     * launching, and on success it swaps in the returned ride.
     */
    private fun act(call: suspend () -> RideDto) {
        if (_state.value.acting) return
        _state.update { it.copy(acting = true, error = null) }
        viewModelScope.launch {
            apiCall { call() }
                .onSuccess { ride -> _state.update { it.copy(ride = ride, acting = false) } }
                // Tras el error refrescamos para traer el estado real del viaje.
                .onFailure { e -> _state.update { it.copy(acting = false, error = e.message) }; refresh() }
        }
    }

    /** El conductor confirma que recibió el pago del pasajero. */
    fun confirmPayment() = viewModelScope.launch {
        // This call is not held back by `acting`, and it updates only the flag, not the ride.
        apiCall { c.api.confirmPayment(rideId) }
            .onSuccess { _state.update { it.copy(paymentConfirmed = true) } }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }

    /** Fija las estrellas de la valoración del pasajero. */
    fun onStars(v: Int) = _state.update { it.copy(stars = v) }

    /** Envía la valoración del pasajero si se eligieron estrellas. */
    fun ratePassenger() = viewModelScope.launch {
        val stars = _state.value.stars
        // With no stars chosen (zero or fewer), nothing is sent and no error is shown.
        if (stars <= 0) return@launch
        apiCall { c.api.rateRide(rideId, RatingBody(stars)) }
            .onSuccess { _state.update { it.copy(rated = true) } }
            .onFailure { e -> _state.update { it.copy(error = e.message) } }
    }
}
