/*
 * Stand-in for the app's backend (tests and the local start only): the in-memory state it keeps —
 * accounts, driver profiles, ride requests, offers, rides, shared departures — plus the static data
 * read from data.json and the small helpers every handler uses (JSON in and out, time, distance,
 * errors). Nothing here is persisted; a new BackendStub starts empty.
 */
package stubs.backend

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** An answer other than 2xx: status, Spanish message and an optional machine code. */
internal class Fail(val status: Int, override val message: String, val code: String? = null) : Exception(message)

internal fun unprocessable(message: String, code: String? = null): Nothing = throw Fail(422, message, code)
internal fun conflict(message: String, code: String? = null): Nothing = throw Fail(409, message, code)
internal fun notFound(message: String): Nothing = throw Fail(404, message, "not_found")
internal fun forbidden(message: String, code: String = "forbidden"): Nothing = throw Fail(403, message, code)

// ── JSON ──
/** An object from pairs; null values are left out (the app does not expect explicit nulls). */
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(pairs.filter { it.second != null }.associate { (k, v) -> k to json(v) })

internal fun json(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Instant -> JsonPrimitive(iso(v))
    is Iterable<*> -> JsonArray(v.map(::json))
    else -> error("No JSON para ${v::class}")
}

internal fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun JsonObject.dbl(k: String): Double? = str(k)?.toDoubleOrNull()
internal fun JsonObject.long(k: String): Long? = dbl(k)?.toLong()
internal fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
internal fun JsonObject.list(k: String): List<JsonElement>? = (this[k] as? JsonArray)
internal fun JsonObject.objs(k: String): List<JsonObject> = list(k).orEmpty().map { it.jsonObject }
internal fun JsonObject.need(k: String): String = str(k)?.takeIf { it.isNotBlank() } ?: unprocessable("Falta el dato «$k».")
internal fun JsonObject.needD(k: String): Double = dbl(k) ?: unprocessable("Falta el dato «$k».")
internal fun JsonObject.needL(k: String): Long = long(k) ?: unprocessable("Falta el dato «$k».")

// ── Time, money, distance ──
internal val LIMA: ZoneOffset = ZoneOffset.ofHours(-5)
internal fun iso(i: Instant): String = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(i.truncatedTo(ChronoUnit.SECONDS).atOffset(LIMA))
internal fun parseTime(s: String): Instant = runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
    ?: unprocessable("La fecha «$s» no es válida.")
internal fun money(v: Double): Double = (v * 100).roundToInt() / 100.0
internal fun soles(v: Double): String = "S/ %.2f".format(java.util.Locale.US, v)

/** Great-circle distance in metres. */
internal fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6_371_000.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(a))
}

/** Google's encoded-polyline form of the points (what the app's decodePolyline reads). */
internal fun encodePolyline(points: List<Place>): String = buildString {
    var pLat = 0L
    var pLng = 0L
    for (p in points) {
        val lat = Math.round(p.lat * 1e5)
        val lng = Math.round(p.lng * 1e5)
        for (delta in listOf(lat - pLat, lng - pLng)) {
            var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
            while (v >= 0x20) { append(((0x20 or (v and 0x1f).toInt()) + 63).toChar()); v = v shr 5 }
            append((v + 63).toInt().toChar())
        }
        pLat = lat
        pLng = lng
    }
}

internal val random = SecureRandom()
internal fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

// ── Records ──
internal class Place(val address: String, val lat: Double, val lng: Double) {
    fun json() = obj("address" to address, "lat" to lat, "lng" to lng)
}

internal class User(val id: Long, var name: String, var email: String, var phone: String?, var password: String?) {
    var googleSub: String? = null
    var avatar: ByteArray? = null
    var avatarVersion = 0
    var driverMode = false
    val addresses = mutableListOf<JsonObject>()
    val devices = mutableSetOf<String>()
    val role get() = if (email.lowercase().startsWith("admin@")) "admin" else if (driverMode) "driver" else "passenger"
}

internal class Loc(val lat: Double, val lng: Double, val heading: Int?, val at: Instant)
internal class Vehicle(val categoryId: Long, val plate: String, val brand: String, val model: String, val year: Int, val color: String)
internal class Doc(val id: Long, val type: String, val bytes: ByteArray)
internal class Tx(val id: Long, val type: String, val label: String, val amount: Double, val balanceAfter: Double, val rideId: Long?, val at: Instant)
internal class Recharge(val id: Long, val amount: Double, val method: String, val operationCode: String, val proof: ByteArray?, val at: Instant) {
    var status = "pending"
    var reviewNote: String? = null
}

internal class Driver(val id: Long, val userId: Long) {
    var cityId = 0L
    var dni = ""
    var license = ""
    var licenseExpires = ""
    lateinit var vehicle: Vehicle
    val docs = linkedMapOf<String, Doc>()
    var approved = false
    var online = false
    var loc: Loc? = null
    val txs = mutableListOf<Tx>()
    val recharges = mutableListOf<Recharge>()
    val balance get() = txs.lastOrNull()?.balanceAfter ?: 0.0
}

internal class Parcel(
    val description: String, val size: String, val weightKg: Double?, val payer: String,
    val recipientName: String, val recipientPhone: String, val code: String, var attemptsLeft: Int,
) {
    var deliveredAt: Instant? = null
    var deliveryPhoto: ByteArray? = null
    var itemPhoto: ByteArray? = null
}

/** A ride request; every ride has one (joining a departure makes an already-accepted one). */
internal class Req(
    val id: Long, val passengerId: Long, val cityId: Long, val destCityId: Long?, val categoryId: Long,
    val origin: Place, val dest: Place, val stops: List<Place>, val route: Route, val serviceType: String,
    val kind: String, val parcel: Parcel?, val scheduledAt: Instant?, val promo: JsonObject?,
    val isShared: Boolean, val seatCodes: List<String>, var offeredFare: Double, val paymentMethod: String,
    val comment: String?, var expiresAt: Instant,
) {
    var status = "searching"
    var autoAccept = false
    var rideId: Long? = null
    val seats get() = seatCodes.size.coerceAtLeast(1)
    val fareTotal get() = money(offeredFare * if (isShared) seats else 1)
    val open get() = status == "searching" || status == "offers_received"
}

/** Distance, duration and fares worked out for a route and category. */
internal class Route(val distanceM: Int, val durationS: Int, val polyline: String, val referenceFare: Double, val privateFare: Double, val seatFare: Double, val minOffer: Double, val maxOffer: Double)

internal class Offer(val id: Long, val requestId: Long, val driverId: Long, val price: Double, val counter: Boolean, val expiresAt: Instant, val distanceM: Int?) {
    var status = "pending"
}

internal class Message(val id: Long, val senderId: Long, val text: String, val at: Instant)

internal class Ride(val id: Long, val req: Req, val driverId: Long, val passengerId: Long, val fare: Double, val discount: Double, val departureId: Long?) {
    var status = "driver_assigned"
    val times = mutableMapOf<String, Instant>()
    var cancelNote: String? = null
    var paymentStatus = "pending"
    /** Stars the passenger gave the driver, and the driver the passenger. */
    var starsForDriver: Int? = null
    var starsForPassenger: Int? = null
    /** The comments that came with those stars. */
    var commentForDriver: String? = null
    var commentForPassenger: String? = null
    var commission = 0.0
    val messages = mutableListOf<Message>()
    val lastRead = mutableMapOf<Long, Long>()
    val active get() = status != "completed" && status != "cancelled"
}

internal class Departure(val id: Long, val driverId: Long, val originCityId: Long, val destCityId: Long, val categoryId: Long, val at: Instant, val pricePerSeat: Double)

/** All state and static data; handlers (Accounts.kt, Trips.kt, Driving.kt) are extensions of it. */
internal class Backend(dataFile: File) {
    val data: JsonObject = Json.parseToJsonElement(dataFile.readText()).jsonObject
    val rules: JsonObject = data["rules"]!!.jsonObject
    fun rule(k: String): Double = rules.dbl(k) ?: error("Falta la regla $k en data.json")

    val cities = data.objs("cities")
    val categories = data.objs("vehicle_categories")
    val requiredDocs = data.objs("required_documents")
    val seatLayout = data.list("seat_layout")!!.map { (it as JsonPrimitive).content }
    val levels = data.objs("levels")

    fun city(id: Long?) = cities.firstOrNull { it.long("id") == id }
    fun category(id: Long?) = categories.firstOrNull { it.long("id") == id }
    fun seatLabel(code: String) = data["seat_labels"]!!.jsonObject.str(code) ?: code
    fun promo(code: String?) = data.objs("promo_codes").firstOrNull { it.str("code").equals(code?.trim(), ignoreCase = true) }

    private val ids = mutableMapOf<String, Long>()
    fun nextId(kind: String): Long = ids.merge(kind, 1L, Long::plus)!!

    val users = linkedMapOf<Long, User>()
    val tokens = mutableMapOf<String, Long>()
    val drivers = linkedMapOf<Long, Driver>()
    val reqs = linkedMapOf<Long, Req>()
    val offers = linkedMapOf<Long, Offer>()
    val rides = linkedMapOf<Long, Ride>()
    val departures = linkedMapOf<Long, Departure>()
    val tickets = mutableListOf<JsonObject>()
    /** One-use-per-visit codes for the admin web panel: code → admin user id. */
    val panelCodes = mutableMapOf<String, Long>()

    /** Set by the realtime hub: sends an app event on a channel. */
    var broadcast: (channel: String, event: String, data: JsonObject) -> Unit = { _, _, _ -> }

    /** Where this server answers; filled at start. */
    var webRoot = ""

    fun now(): Instant = Instant.now()

    fun driverOf(user: User) = drivers.values.firstOrNull { it.userId == user.id }
    fun userOf(d: Driver) = users.getValue(d.userId)

    fun issueToken(user: User): String = "${user.id}|${randomHex(20)}".also { tokens[it] = user.id }

    /** Absolute URL of the user's photo, served by this server without a token. */
    fun avatarUrl(u: User): String? = u.avatar?.let { "$webRoot/media/avatars/${u.id}-${u.avatarVersion}.jpg" }
}
