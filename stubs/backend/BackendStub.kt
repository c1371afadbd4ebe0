/*
 * Stand-in for the app's REST + realtime backend, in memory, for tests and the local start (the real
 * backend can't be had here). It serves the paths RumboApi declares under /api/v1/, the channel
 * auth at /api/broadcasting/auth, the Pusher-protocol socket at /app/{key}, photos and the brand
 * icon (brand-icon.png, a plain placeholder) under /media/ and the admin panel page under /panel/,
 * all on one loopback MockWebServer. Every answer is worked out from what was sent before; static
 * data comes from data.json. Wire format: JSON with snake_case keys, errors as 4xx
 * {"message", "code"}, 401 {"message": "Sesión expirada."} without a valid token.
 */
package stubs.backend

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** Starts the stand-in on loopback; [start] gives the API base URL to point the app at. */
class BackendStub(dataFile: File = File("stubs/backend/data.json")) {
    private val backend = Backend(dataFile)
    private val realtime = Realtime(backend)
    private val server = MockWebServer()

    /** Starts listening on a free loopback port and returns `http://<host>:<port>/api/v1/`. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start()
        backend.webRoot = server.url("/").toString().trimEnd('/')
        realtime.host = server.hostName
        realtime.port = server.port
        return server.url("/api/v1/").toString()
    }

    /** The push tokens registered (POST devices) for the account with [email]. */
    fun deviceTokens(email: String): List<String> = synchronized(backend) { backend.users.values.filter { it.email == email }.flatMap { it.devices } }

    fun close() {
        realtime.closeAll()
        server.shutdown()
    }

    private fun handle(r: RecordedRequest): MockResponse {
        val url = r.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        if (path.startsWith("/app/")) return realtime.upgrade(path.removePrefix("/app/"))
        val call = Call(r.method ?: "GET", url, r.headers, r.body.readByteArray())
        return try {
            val out = synchronized(backend) {
                backend.sweep()
                when {
                    path == "/api/broadcasting/auth" && call.method == "POST" -> realtime.authorize(call)
                    path.startsWith("/api/v1/") -> route(call, path.removePrefix("/api/v1/").trimEnd('/'))
                    path.startsWith("/media/avatars/") -> backend.avatarFile(path.removePrefix("/media/avatars/"))
                    path == "/media/brand-icon.png" -> Raw(File("stubs/backend/brand-icon.png").readBytes(), "image/png")
                    path.startsWith("/panel/entrar/") -> backend.panelPage(call, path.removePrefix("/panel/entrar/"))
                    else -> notFound("No encontrado.")
                }
            }
            when (out) {
                is Raw -> MockResponse().setHeader("Content-Type", out.type).setBody(Buffer().write(out.bytes))
                else -> reply(200, out as JsonElement)
            }
        } catch (f: Fail) {
            reply(f.status, obj("message" to f.message, "code" to f.code))
        } catch (e: Exception) {
            e.printStackTrace()
            reply(500, obj("message" to "Ocurrió un error en el servidor. Inténtalo de nuevo."))
        }
    }

    private fun reply(status: Int, body: JsonElement) = MockResponse().setResponseCode(status)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    /** One `when` over "METHOD path" with numeric segments written as {}; ids holds those numbers. */
    private fun route(c: Call, path: String): Any = with(backend) {
        val segs = path.split('/')
        val ids = segs.mapNotNull { it.toLongOrNull() }
        val id = ids.firstOrNull() ?: 0L
        when (c.method + " " + segs.joinToString("/") { if (it.toLongOrNull() != null) "{}" else it }) {
            // Catalogues and config (no token needed)
            "GET brand" -> data["brand"]!!.jsonObject.let { b -> JsonObject(b + ("icon_url" to JsonPrimitive(webRoot + b.str("icon_url")))) }
            "GET cities" -> json(cities)
            "GET vehicle-categories" -> json(categories.map { JsonObject(it - "pricing") })
            "GET cancellation-reasons" -> data["cancellation_reasons"]!!
            "GET realtime" -> realtime.config()
            // Accounts (Accounts.kt)
            "POST auth/register" -> register(c)
            "POST auth/login" -> login(c)
            "POST auth/google" -> google(c)
            "POST auth/password/forgot" -> forgotPassword(c)
            "POST auth/logout" -> logout(c)
            "GET me" -> userJson(auth(c))
            "POST me" -> updateMe(c)
            "DELETE me" -> deleteMe(c)
            "POST me/driver-mode" -> driverMode(c)
            "GET addresses" -> json(auth(c).addresses)
            "POST addresses" -> saveAddress(c)
            "DELETE addresses/{}" -> deleteAddress(c, id)
            "POST devices" -> device(c, add = true)
            "POST devices/remove" -> device(c, add = false)
            "POST support-tickets" -> supportTicket(c)
            "POST admin/panel-link" -> panelLink(c)
            "POST promotions/validate" -> validatePromo(c)
            "GET places" -> places(c)
            "GET nearby-cars" -> nearbyCars(c)
            // Passenger requests, offers, rides (Trips.kt)
            "POST ride-requests/quote" -> quote(c)
            "POST ride-requests" -> createRequest(c)
            "GET ride-requests/{}" -> reqJson(ownRequest(c, id), auth(c))
            "POST ride-requests/{}/cancel" -> cancelRequest(c, id)
            "PATCH ride-requests/{}/auto-accept" -> setAutoAccept(c, id)
            "PATCH ride-requests/{}/fare" -> raiseFare(c, id)
            "POST ride-requests/{}/parcel-photo" -> uploadItemPhoto(c, id)
            "POST offers/{}/accept" -> acceptOffer(c, id)
            "POST offers/{}/reject" -> rejectOffer(c, id)
            "GET me/current" -> currentState(c)
            "GET me/parcels" -> myParcels(c)
            "GET me/reservations" -> myReservations(c)
            "GET shared-departures" -> sharedDepartures(c)
            "POST shared-departures/{}/join" -> joinDeparture(c, id)
            "GET rides" -> history(c)
            "GET rides/{}" -> auth(c).let { rideJson(rideFor(it, id), it) }
            "POST rides/{}/cancel" -> cancelRide(c, id)
            "POST rides/{}/status" -> advanceRide(c, id)
            "POST rides/{}/rating" -> rateRide(c, id)
            "GET rides/{}/messages" -> messages(c, id)
            "POST rides/{}/messages" -> sendMessage(c, id)
            "POST rides/{}/payment/confirm" -> confirmPayment(c, id)
            "POST rides/{}/deliver" -> deliver(c, id)
            "GET rides/{}/parcel-photo" -> ridePhoto(c, id, delivery = false)
            "GET rides/{}/delivery-photo" -> ridePhoto(c, id, delivery = true)
            // Driver side (Driving.kt)
            "GET driver/profile" -> driverProfile(c)
            "POST driver/profile" -> registerDriver(c)
            "POST driver/documents" -> uploadDocument(c)
            "POST driver/online" -> setOnline(c)
            "POST driver/location" -> updateLocation(c)
            "GET driver/current" -> driverCurrent(c)
            "GET driver/ride-requests" -> nearbyRequests(c)
            "GET driver/intercity-requests" -> intercityRequests(c)
            "POST driver/ride-requests/{}/offers" -> makeOffer(c, id)
            "GET driver/ride-requests/{}/parcel-photo" -> driverItemPhoto(c, id)
            "POST driver/offers/{}/withdraw" -> withdrawOffer(c, id)
            "GET driver/reservations" -> driverReservations(c)
            "GET driver/wallet" -> walletJson(profileOf(auth(c)))
            "POST driver/wallet/recharges" -> recharge(c)
            "GET driver/earnings" -> earnings(c)
            "GET driver/performance" -> performance(c)
            else -> notFound("No encontrado.")
        }
    }
}

/** Starts the stand-in alone (optional argument: the data file) and serves until the process is killed. */
fun main(args: Array<String>) {
    val stub = BackendStub(args.firstOrNull()?.let(::File) ?: File("stubs/backend/data.json"))
    println("Backend de prueba en ${stub.start()}")
    Thread.currentThread().join()
}

/** A non-JSON answer (photos, the panel page). */
internal class Raw(val bytes: ByteArray, val type: String)

/** One HTTP request as the handlers see it: query, bearer token, JSON body or multipart parts. */
internal class Call(val method: String, val url: HttpUrl, private val headers: Headers, private val raw: ByteArray) {
    val token: String? get() = headers["Authorization"]?.removePrefix("Bearer")?.trim()?.ifEmpty { null }
    fun q(name: String): String? = url.queryParameter(name)?.ifBlank { null }
    private val contentType = headers["Content-Type"].orEmpty()
    val isMultipart = contentType.startsWith("multipart/")

    val body: JsonObject by lazy {
        if (raw.isEmpty() || isMultipart) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(raw.decodeToString()).jsonObject }
            .getOrElse { unprocessable("La solicitud no es válida.", "invalid_body") }
    }

    /** Multipart parts by name: their bytes (text parts are read with decodeToString). */
    val parts: Map<String, ByteArray> by lazy {
        val boundary = contentType.toMediaTypeOrNull()?.parameter("boundary") ?: return@lazy emptyMap()
        MultipartReader(Buffer().write(raw), boundary).use { reader ->
            generateSequence { reader.nextPart() }.associate { part ->
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("""(?<![a-z])name="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty()
                name to part.body.readByteArray()
            }
        }
    }
    fun text(part: String): String? = parts[part]?.decodeToString()?.trim()?.ifEmpty { null }
}
