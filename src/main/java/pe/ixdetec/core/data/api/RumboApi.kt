/*
 * Declares the Retrofit contract for the backend. Each suspend method is one HTTP call against the
 * base URL the Retrofit instance is built with, and it returns the decoded model or throws when
 * the call fails. Ride-related types move through a set chain. A quote and a request are built
 * from the same RideRequestBody. A driver's offer hangs off the request id. Accepting an offer
 * returns a RideDto, and from then on status, messages, rating, cancel and delivery are addressed
 * by that ride's id. Three different calls POST to "me" and are told apart only by their body or
 * by multipart encoding.
 */
package pe.ixdetec.core.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import pe.ixdetec.core.data.model.AdminPanelLink
import pe.ixdetec.core.data.model.AuthResponse
import pe.ixdetec.core.data.model.AutoAcceptBody
import pe.ixdetec.core.data.model.BrandDto
import pe.ixdetec.core.data.model.CancelRideBody
import pe.ixdetec.core.data.model.CancellationReason
import pe.ixdetec.core.data.model.City
import pe.ixdetec.core.data.model.CurrentState
import pe.ixdetec.core.data.model.DeleteAccountBody
import pe.ixdetec.core.data.model.DeviceBody
import pe.ixdetec.core.data.model.DocumentUploadResponse
import pe.ixdetec.core.data.model.DriverCurrent
import pe.ixdetec.core.data.model.DriverProfileDto
import pe.ixdetec.core.data.model.DriverProfileEnvelope
import pe.ixdetec.core.data.model.DriverRegisterBody
import pe.ixdetec.core.data.model.Earnings
import pe.ixdetec.core.data.model.FareBody
import pe.ixdetec.core.data.model.ForgotPasswordBody
import pe.ixdetec.core.data.model.GoogleAuthBody
import pe.ixdetec.core.data.model.GoogleAuthResponse
import pe.ixdetec.core.data.model.JoinDepartureBody
import pe.ixdetec.core.data.model.LocationBody
import pe.ixdetec.core.data.model.LoginBody
import pe.ixdetec.core.data.model.MessageBody
import pe.ixdetec.core.data.model.MessageDto
import pe.ixdetec.core.data.model.MessageResponse
import pe.ixdetec.core.data.model.MyParcels
import pe.ixdetec.core.data.model.NearbyCarsResponse
import pe.ixdetec.core.data.model.NoteBody
import pe.ixdetec.core.data.model.OfferBody
import pe.ixdetec.core.data.model.OfferDto
import pe.ixdetec.core.data.model.OkResponse
import pe.ixdetec.core.data.model.OnlineBody
import pe.ixdetec.core.data.model.Page
import pe.ixdetec.core.data.model.PaymentConfirmResponse
import pe.ixdetec.core.data.model.PerformanceDto
import pe.ixdetec.core.data.model.PlacesResponse
import pe.ixdetec.core.data.model.ProfileUpdateBody
import pe.ixdetec.core.data.model.PromoValidateBody
import pe.ixdetec.core.data.model.PromoValidation
import pe.ixdetec.core.data.model.QuoteResponse
import pe.ixdetec.core.data.model.RatingBody
import pe.ixdetec.core.data.model.RegisterBody
import pe.ixdetec.core.data.model.RemoveAvatarBody
import pe.ixdetec.core.data.model.Reservations
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.data.model.RideRequestBody
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.data.model.SavedAddress
import pe.ixdetec.core.data.model.SavedAddressBody
import pe.ixdetec.core.data.model.SharedDeparturesResponse
import pe.ixdetec.core.data.model.StatusBody
import pe.ixdetec.core.data.model.SupportTicketBody
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.data.model.VehicleCategory
import pe.ixdetec.core.data.model.WalletDto
import pe.ixdetec.core.realtime.RealtimeConfig
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Cliente de la API de Rumbo. Cada método es reutilizado por las pantallas de rol
 * (pasajero / conductor).
 */
interface RumboApi {

    // ── Config / catálogos / estado global ──
    @GET("brand") suspend fun brand(): BrandDto
    /**
     * Takes no filter or paging parameters, so the whole catalog comes back in one list.
     */
    @GET("cities") suspend fun cities(): List<City>
    /**
     * Same unparameterised catalog shape as cities(), returned as a plain list.
     */
    @GET("vehicle-categories") suspend fun vehicleCategories(): List<VehicleCategory>

    /**
     * Fetched separately from cancelRide, so the chosen reason has to be carried into
     * CancelRideBody by the caller.
     */
    @GET("cancellation-reasons") suspend fun cancellationReasons(): List<CancellationReason>

    /**
     * Takes no arguments, so whose state comes back is decided by the server from the request
     * alone. driverCurrent() is the driver-side equivalent.
     */
    @GET("me/current") suspend fun currentState(): CurrentState

    /** Configuración de tiempo real. */
    @GET("realtime") suspend fun realtimeConfig(): RealtimeConfig

    // ── Auth ────────────────────────────────
    @POST("auth/register") suspend fun register(@Body body: RegisterBody): AuthResponse
    /**
     * Returns the same AuthResponse type as register, so both flows can share their post-auth
     * handling.
     */
    @POST("auth/login") suspend fun login(@Body body: LoginBody): AuthResponse
    /** Inicia sesión con una cuenta de Google. */
    @POST("auth/google") suspend fun loginWithGoogle(@Body body: GoogleAuthBody): GoogleAuthResponse
    /**
     * Answers with a MessageResponse rather than an AuthResponse, so no session comes back from
     * this call.
     */
    @POST("auth/password/forgot") suspend fun forgotPassword(@Body body: ForgotPasswordBody): MessageResponse
    /**
     * Sends no body, so which session ends is decided by the server from the request itself.
     */
    @POST("auth/logout") suspend fun logout(): MessageResponse

    // ── Cuenta ───────────────────────────
    @GET("me") suspend fun me(): UserDto

    /** Actualiza los datos del perfil. */
    @POST("me")
    suspend fun updateProfile(@Body body: ProfileUpdateBody): UserDto

    /** Sube o reemplaza la foto de perfil. */
    @Multipart
    @POST("me")
    suspend fun uploadAvatar(@Part avatar: MultipartBody.Part): UserDto

    /** Elimina la foto de perfil. */
    @POST("me")
    suspend fun removeAvatar(@Body body: RemoveAvatarBody): UserDto

    /** Borra la cuenta del usuario autenticado. */
    @HTTP(method = "DELETE", path = "me", hasBody = true)
    suspend fun deleteAccount(@Body body: DeleteAccountBody): MessageResponse

    // ── Paquetes / foto de entrega ───────
    @GET("me/parcels") suspend fun myParcels(): MyParcels
    /**
     * Returns the raw ResponseBody unparsed. The caller must read the image bytes and close the
     * body, or the OkHttp connection stays held.
     */
    @GET("rides/{id}/delivery-photo") suspend fun deliveryPhoto(@Path("id") id: Long): ResponseBody

    // ── Reservas ──
    @GET("me/reservations") suspend fun myReservations(): Reservations
    /**
     * Unlike myReservations, which returns a Reservations wrapper, the driver side gets a bare
     * list of rides.
     */
    @GET("driver/reservations") suspend fun driverReservations(): List<RideDto>

    // ── Departures / salidas compartidas ─
    @GET("shared-departures")
    suspend fun sharedDepartures(
        @Query("city_id") cityId: Long,
        @Query("destination_city_id") destinationCityId: Long? = null,
    ): SharedDeparturesResponse

    /**
     * Returns a RideDto directly rather than a RideRequestDto, so joining a departure skips the
     * request-and-offer stage.
     */
    @POST("shared-departures/{id}/join")
    suspend fun joinDeparture(
        @Path("id") id: Long,
        @Body body: JoinDepartureBody,
    ): RideDto

    // ── Ofertas (en ride) ──────────────────
    /** Acepta una oferta y devuelve el viaje. */
    @POST("offers/{id}/accept") suspend fun acceptOffer(@Path("id") offerId: Long): RideDto
    /**
     * Returns the updated offer, while acceptOffer returns the resulting ride. Callers branch on
     * different types for the two outcomes.
     */
    @POST("offers/{id}/reject") suspend fun rejectOffer(@Path("id") offerId: Long): OfferDto

    // ── Direcciones ──────────────────────
    @GET("addresses") suspend fun addresses(): List<SavedAddress>
    /**
     * The server answers with the stored SavedAddress, whose id is the one deleteAddress later
     * takes.
     */
    @POST("addresses") suspend fun saveAddress(@Body body: SavedAddressBody): SavedAddress
    /**
     * Only a MessageResponse comes back, so the local address list must be refreshed or pruned by
     * the caller.
     */
    @DELETE("addresses/{id}") suspend fun deleteAddress(@Path("id") id: Long): MessageResponse

    // ── Panel de administración ──
    @POST("admin/panel-link") suspend fun adminPanelLink(): AdminPanelLink

    // ── Soporte ──
    @POST("support-tickets") suspend fun createSupportTicket(@Body body: SupportTicketBody): MessageResponse

    // ── Viajes / cotización ──────
    @POST("ride-requests/quote") suspend fun quote(@Body body: RideRequestBody): QuoteResponse
    /**
     * Crea la solicitud de viaje.
     * Devuelve la solicitud (no un Ride).
     */
    @POST("ride-requests") suspend fun createRideRequest(@Body body: RideRequestBody): RideRequestDto
    /** Confirma el pago del viaje. */
    @POST("rides/{id}/payment/confirm") suspend fun confirmPayment(@Path("id") id: Long): PaymentConfirmResponse
    /**
     * Reads a request by the id from createRideRequest. After an offer is accepted, the trip is
     * read through ride() using the RideDto's id instead.
     */
    @GET("ride-requests/{id}") suspend fun rideRequest(@Path("id") id: Long): RideRequestDto
    /**
     * The id comes from a RideDto, for example the one returned by acceptOffer, joinDeparture or
     * driverReservations.
     */
    @GET("rides/{id}") suspend fun ride(@Path("id") id: Long): RideDto
    /** Lista paginada de viajes del usuario autenticado. */
    @GET("rides")
    suspend fun rides(
        @Query("as") role: String = "passenger",
        @Query("page") page: Int = 1,
        @Query("type") type: String? = null,
        @Query("status") status: String? = null,
    ): Page<RideDto>
    /** Cancela una solicitud de viaje. */
    @POST("ride-requests/{id}/cancel") suspend fun cancelRideRequest(
        @Path("id") id: Long, @Body body: NoteBody = NoteBody(),
    ): RideRequestDto
    /**
     * PATCH changes only the auto-accept flag on an open request and returns the whole updated
     * request.
     */
    @PATCH("ride-requests/{id}/auto-accept")
    suspend fun setAutoAccept(@Path("id") id: Long, @Body body: AutoAcceptBody): RideRequestDto
    /**
     * Cancela un viaje ya aceptado.
     */
    @POST("rides/{id}/cancel") suspend fun cancelRide(@Path("id") id: Long, @Body body: CancelRideBody): RideDto
    /** Califica un viaje. */
    @POST("rides/{id}/rating") suspend fun rateRide(@Path("id") id: Long, @Body body: RatingBody): MessageResponse
    /**
     * Kotlin fills afterId with 0 when it is omitted, so after_id is always sent. Passing the last
     * seen id, for example 42, sends after_id=42 and asks only for later messages.
     */
    @GET("rides/{id}/messages") suspend fun messages(
        @Path("id") id: Long, @Query("after_id") afterId: Long = 0,
    ): List<MessageDto>
    /**
     * Returns the stored MessageDto. Its id is no afterId for the next messages() poll: another
     * party's message may have come just before it.
     */
    @POST("rides/{id}/messages") suspend fun sendMessage(@Path("id") id: Long, @Body body: MessageBody): MessageDto

    // ── Conductor ─────────────────────────
    @POST("driver/online") suspend fun setOnline(@Body body: OnlineBody): DriverProfileDto
    /**
     * Driver counterpart of currentState(), with no arguments and resolved server-side.
     */
    @GET("driver/current") suspend fun driverCurrent(): DriverCurrent
    /**
     * Takes no location or radius parameters, so any nearness filtering happens on the server.
     */
    @GET("driver/ride-requests") suspend fun nearbyRequests(): List<RideRequestDto>
    /**
     * A separate feed of the same RideRequestDto type. Callers merging it with nearbyRequests may
     * see the same request id in both.
     */
    @GET("driver/intercity-requests") suspend fun intercityRequests(): List<RideRequestDto>
    /**
     * Addressed by the ride request id, not a ride id. The returned OfferDto's id is what
     * withdrawOffer, acceptOffer and rejectOffer take.
     */
    @POST("driver/ride-requests/{id}/offers")
    suspend fun makeOffer(@Path("id") requestId: Long, @Body body: OfferBody): OfferDto
    /**
     * Retira la propia oferta del conductor. Devuelve la oferta retirada.
     */
    @POST("driver/offers/{id}/withdraw")
    suspend fun withdrawOffer(@Path("id") offerId: Long): OfferDto
    /**
     * PATCH on the request, not the ride, so it applies before an offer has been accepted. It
     * returns the request with the new fare.
     */
    @PATCH("ride-requests/{id}/fare") suspend fun updateFare(@Path("id") id: Long, @Body body: FareBody): RideRequestDto
    /**
     * Transiciones del conductor sobre el viaje.
     */
    @POST("rides/{id}/status")
    suspend fun updateRideStatus(
        @Path("id") id: Long,
        @Body body: StatusBody,
    ): RideDto
    /**
     * Takes no date range, so the period covered is chosen by the server.
     */
    @GET("driver/earnings") suspend fun earnings(): Earnings
    /**
     * Takes no parameters and returns a single PerformanceDto for the current driver.
     */
    @GET("driver/performance") suspend fun driverPerformance(): PerformanceDto
    /**
     * Comes wrapped in DriverProfileEnvelope, while setOnline and registerDriver return a bare
     * DriverProfileDto.
     */
    @GET("driver/profile") suspend fun driverProfile(): DriverProfileEnvelope
    /**
     * Read-only wallet view. Its shape matches what rechargeWallet returns, so either result can
     * replace the cached wallet.
     */
    @GET("driver/wallet") suspend fun driverWallet(): WalletDto
    /**
     * Each text field travels as its own named RequestBody part. proof defaults to null, and
     * Retrofit skips null parts, so a recharge without an attached image sends only the three text
     * fields.
     */
    @Multipart
    @POST("driver/wallet/recharges")
    suspend fun rechargeWallet(
        @Part("amount") amount: RequestBody,
        @Part("method") method: RequestBody,
        @Part("operation_code") operationCode: RequestBody,
        @Part proof: MultipartBody.Part? = null,
    ): WalletDto
    @Multipart
    @POST("driver/documents")
    suspend fun uploadDocument(
        @Part("type") type: RequestBody,
        @Part file: MultipartBody.Part,
    ): DocumentUploadResponse
    /**
     * Alta de la ficha del conductor.
     */
    @POST("driver/profile") suspend fun registerDriver(@Body body: DriverRegisterBody): DriverProfileDto
    /**
     * Takes no body and returns the updated UserDto. It is distinct from registerDriver, which
     * creates the driver profile itself.
     */
    @POST("me/driver-mode") suspend fun enableDriverMode(): UserDto

    // ── Autos cercanos ────────
    /** Autos cercanos a la posición lat/lng del pasajero. */
    @GET("nearby-cars") suspend fun nearbyCars(
        @Query("lat") lat: Double, @Query("lng") lng: Double,
    ): NearbyCarsResponse

    // ── Registro de dispositivo para push ─
    /** Registra el dispositivo para recibir notificaciones push. */
    @POST("devices")
    suspend fun registerDevice(@Body body: DeviceBody): OkResponse

    /**
     * Removes a device with a POST to a sub-path carrying the same DeviceBody, not with a DELETE,
     * so the body reaches the server intact.
     */
    @POST("devices/remove")
    suspend fun unregisterDevice(@Body body: DeviceBody): OkResponse

    // ── Ubicación / paquetes lado conductor ────────
    @POST("driver/location") suspend fun updateLocation(@Body body: LocationBody): OkResponse

    /**
     * Read by ride request id under the driver prefix. It is the driver-side view of the image
     * stored by uploadParcelPhoto on that same request.
     */
    @GET("driver/ride-requests/{id}/parcel-photo")
    suspend fun driverParcelPhoto(@Path("id") id: Long): ResponseBody

    // ── Viajes con paquetería ─────────────
    @Multipart
    @POST("ride-requests/{id}/parcel-photo")
    suspend fun uploadParcelPhoto(@Path("id") id: Long, @Part photo: MultipartBody.Part): ResponseBody

    /** Entrega con código y foto (multipart). */
    @Multipart
    @POST("rides/{id}/deliver")
    suspend fun deliverParcel(
        @Path("id") id: Long,
        @Part("code") code: RequestBody,
        @Part photo: MultipartBody.Part,
    ): RideDto

    // ── Promociones/códigos ────────────
    @POST("promotions/validate")
    suspend fun validatePromo(@Body body: PromoValidateBody): PromoValidation

    /**
     * Reads by ride id, unlike driverParcelPhoto, which uses the request id. Like the other image
     * calls, the raw body must be consumed and closed by the caller.
     */
    @GET("rides/{id}/parcel-photo")
    suspend fun rideParcelPhoto(@Path("id") id: Long): ResponseBody

    // ── Búsqueda de lugares ──
    /** q = texto buscado; lat/lng = posición de referencia (opcionales). */
    @GET("places") suspend fun places(
        @Query("q") q: String,
        @Query("lat") lat: Double? = null,
        @Query("lng") lng: Double? = null,
    ): PlacesResponse
}
