/*
 * Creates one shared instance of each core service and exposes them as properties. Properties are
 * built in declaration order, so the session exists before the client and both exist before the
 * realtime client.
 */
package pe.ixdetec.passenger

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import pe.ixdetec.core.data.api.ApiClient
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.OfflineQueue
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.location.AddressSearch
import pe.ixdetec.core.location.LocationProvider
import pe.ixdetec.core.realtime.RealtimeClient
import pe.ixdetec.driver.DriverContainer
import pe.ixdetec.passenger.trip.TripDraftStore

/** Service Locator ligero de la app: cablea el stack core. */
class AppContainer(private val app: Application) {

    /**
     * One base path feeds both the HTTP client and the realtime client, so both always target the
     * same server.
     */
    private val base = System.getProperty("rumbo.baseUrl") ?: "https://backend.example/api/v1/"

    val session = SessionStore(app)
    val client = ApiClient(base, session, debug = BuildConfig.DEBUG)
    val api: RumboApi get() = client.api
    val location = LocationProvider(app)
    // Autocompletado de direcciones.
    val addressSearch = AddressSearch(app)
    /** Borrador del pedido en curso. */
    val tripDraft = TripDraftStore()
    /**
     * The providers are lambdas, so the realtime client reads the api and token on each call and
     * sees a token saved after sign-in.
     */
    val realtime = RealtimeClient(
        baseHttp = client.http,
        apiBaseUrl = base,
        api = { client.api },
        token = { session.currentToken() },
    )

    /** Acciones pendientes; se ejecutan y vacían antes de cerrar la sesión. */
    val offlineQueue = OfflineQueue()

    /** Id de la búsqueda minimizada, o null si no hay ninguna. */
    val minimizedSearch = MutableStateFlow<Long?>(null)

    // Contenedor del conductor, creado bajo demanda.
    val driver: DriverContainer by lazy {
        // Built on first read only, and reuses the passenger's session, client, realtime and
        // location instances.
        DriverContainer(app, session, client, realtime, location)
    }
}
