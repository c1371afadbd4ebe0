/*
 * Stand-in for the app's backend (tests and the local start only): quotes, ride requests, offers,
 * rides and shared departures as the passenger and the driver see them. Fares: base + per-km of the
 * category over the straight-line route (times route_factor), at speed_kmh for the duration; every
 * number comes from data.json's rules. Requests and offers expire lazily (sweep, before each call).
 */
package stubs.backend

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

private val REQUEST_LABELS = mapOf(
    "searching" to "Buscando conductor", "offers_received" to "Ofertas recibidas", "accepted" to "Conductor asignado",
    "expired" to "Sin conductores disponibles", "cancelled" to "Cancelada",
)
internal val RIDE_FLOW = listOf("driver_assigned", "driver_en_route", "driver_arrived", "in_progress", "completed")
private val RIDE_LABELS = mapOf(
    "driver_assigned" to "Conductor asignado", "driver_en_route" to "Conductor en camino", "driver_arrived" to "Conductor en el punto",
    "in_progress" to "En viaje", "completed" to "Completado", "cancelled" to "Cancelado",
)
private fun rideLabel(status: String, parcel: Boolean) = when {
    parcel && status == "in_progress" -> "Llevando el paquete"
    parcel && status == "completed" -> "Entregado"
    else -> RIDE_LABELS[status] ?: status
}

// ── Views ──
internal fun catRef(cat: JsonObject) = obj("id" to cat.long("id"), "code" to cat.str("code"), "name" to cat.str("name"), "allows_intercity" to cat.bool("allows_intercity"))

internal fun Backend.vehicleJson(v: Vehicle) = obj(
    "plate" to v.plate, "brand" to v.brand, "model" to v.model, "color" to v.color, "year" to v.year,
    "category" to category(v.categoryId)?.let(::catRef),
)

internal fun Backend.driverRating(d: Driver): Double =
    rides.values.filter { it.driverId == d.id }.mapNotNull { it.starsForDriver }.takeIf { it.isNotEmpty() }?.average() ?: 5.0

internal fun Backend.driverTrips(d: Driver) = rides.values.count { it.driverId == d.id && it.status == "completed" }

internal fun Backend.publicDriver(d: Driver) = userOf(d).let { u ->
    obj("id" to d.id, "name" to u.name, "photo_url" to avatarUrl(u), "rating" to driverRating(d), "rides_count" to driverTrips(d))
}

private fun Backend.passengerBrief(u: User) = obj(
    "name" to u.name, "avatar_url" to avatarUrl(u), "rating" to passengerRating(u.id),
    "rides_count" to rides.values.count { it.passengerId == u.id && it.status == "completed" },
)

/** The delivery code is shown to the sender only. */
private fun Backend.parcelJson(p: Parcel, sender: Boolean) = obj(
    "description" to p.description, "size" to p.size,
    "size_label" to data["parcel_sizes"]!!.jsonObject[p.size]?.jsonObject?.str("label"),
    "weight_kg" to p.weightKg, "payer" to p.payer, "recipient_name" to p.recipientName, "recipient_phone" to p.recipientPhone,
    "delivery_code" to p.code.takeIf { sender }, "code_attempts_left" to p.attemptsLeft, "delivered_at" to p.deliveredAt,
    "has_delivery_photo" to (p.deliveryPhoto != null), "has_item_photo" to (p.itemPhoto != null),
)

internal fun Backend.offerJson(o: Offer): JsonObject {
    val d = drivers.getValue(o.driverId)
    val r = reqs.getValue(o.requestId)
    return obj(
        "id" to o.id, "ride_request_id" to o.requestId, "price" to o.price,
        "price_total" to money(o.price * if (r.isShared) r.seats else 1), "is_counter_offer" to o.counter,
        "eta_s" to o.distanceM?.let { (it / 1000.0 / rule("speed_kmh_urban") * 3600).roundToInt() },
        "distance_to_pickup_m" to o.distanceM, "status" to o.status, "expires_at" to o.expiresAt,
        "driver" to publicDriver(d), "vehicle" to vehicleJson(d.vehicle),
    )
}

/** A request as its passenger sees it (pending offers), or as a driver does (their own offers, distance). */
internal fun Backend.reqJson(r: Req, viewer: User): JsonObject {
    val driver = if (r.passengerId == viewer.id) null else driverOf(viewer)
    val all = offers.values.filter { it.requestId == r.id }
    val shown = if (driver != null) all.filter { it.driverId == driver.id } else all.filter { it.status == "pending" }
    return obj(
        "id" to r.id, "status" to r.status, "status_label" to REQUEST_LABELS[r.status],
        "service_type" to r.serviceType, "kind" to r.kind, "parcel" to r.parcel?.let { parcelJson(it, sender = driver == null) },
        "city_id" to r.cityId, "city_name" to city(r.cityId)?.str("name"),
        "destination_city_id" to r.destCityId, "destination_city_name" to city(r.destCityId)?.str("name"),
        "scheduled_at" to r.scheduledAt, "pending_offers" to all.count { it.status == "pending" },
        "vehicle_category" to category(r.categoryId)?.let(::catRef),
        "origin" to r.origin.json(), "destination" to r.dest.json(), "stops" to r.stops.map { it.json() },
        "distance_m" to r.route.distanceM, "duration_s" to r.route.durationS, "route_polyline" to r.route.polyline,
        "route_is_approximate" to true, "reference_fare" to r.route.referenceFare, "offered_fare" to r.offeredFare,
        "currency" to "PEN", "payment_method" to r.paymentMethod, "comment" to r.comment,
        "promotion" to r.promo?.let(::promoRule), "expires_at" to r.expiresAt,
        "distance_to_pickup_m" to driver?.loc?.let { meters(it.lat, it.lng, r.origin.lat, r.origin.lng).roundToInt() },
        "passenger" to passengerBrief(users.getValue(r.passengerId)), "offers" to shown.map { offerJson(it) },
        "ride_id" to r.rideId, "is_shared" to r.isShared, "seats" to r.seats, "seat_codes" to r.seatCodes,
        "seat_labels" to r.seatCodes.map(::seatLabel), "fare_total" to r.fareTotal, "auto_accept" to r.autoAccept,
    )
}

internal fun Backend.rideJson(ride: Ride, viewer: User): JsonObject {
    val r = ride.req
    val d = drivers.getValue(ride.driverId)
    val du = userOf(d)
    val pu = users.getValue(ride.passengerId)
    val asPassenger = viewer.id == ride.passengerId
    val unread = ride.messages.filter { it.senderId != viewer.id && it.id > (ride.lastRead[viewer.id] ?: 0) }
    val intercity = r.serviceType == "intercity"
    return obj(
        "id" to ride.id, "ride_request_id" to r.id, "status" to ride.status, "status_label" to rideLabel(ride.status, r.kind == "parcel"),
        "agreed_fare" to ride.fare, "discount_amount" to ride.discount, "amount_to_pay" to money(ride.fare - ride.discount),
        "currency" to "PEN", "payment_method" to r.paymentMethod, "service_type" to r.serviceType, "kind" to r.kind,
        "is_shared" to r.isShared, "seats" to r.seats, "seat_codes" to r.seatCodes, "seat_labels" to r.seatCodes.map(::seatLabel),
        "parcel" to r.parcel?.let { parcelJson(it, sender = asPassenger) }, "scheduled_at" to r.scheduledAt,
        "origin_city_name" to city(r.cityId)?.str("name")?.takeIf { intercity },
        "destination_city_name" to city(r.destCityId)?.str("name")?.takeIf { intercity },
        "origin" to r.origin.json(), "destination" to r.dest.json(), "stops" to r.stops.map { it.json() },
        "distance_m" to r.route.distanceM, "duration_s" to r.route.durationS, "route_polyline" to r.route.polyline,
        "comment" to r.comment, "driver" to publicDriver(d), "vehicle" to vehicleJson(d.vehicle), "passenger" to passengerBrief(pu),
        "counterpart_phone" to (if (asPassenger) du.phone else pu.phone).takeIf { ride.active },
        "driver_location" to d.loc?.takeIf { ride.active }?.let { obj("lat" to it.lat, "lng" to it.lng, "heading" to it.heading, "recorded_at" to it.at) },
        "timeline" to obj(
            "assigned_at" to ride.times["driver_assigned"], "en_route_at" to ride.times["driver_en_route"],
            "arrived_at" to ride.times["driver_arrived"], "started_at" to ride.times["in_progress"],
            "completed_at" to ride.times["completed"], "cancelled_at" to ride.times["cancelled"],
        ),
        "cancellation_note" to ride.cancelNote,
        "payment" to obj("method" to r.paymentMethod, "amount" to money(ride.fare - ride.discount), "status" to ride.paymentStatus),
        "my_rating" to if (asPassenger) ride.starsForDriver else ride.starsForPassenger,
        "my_rating_comment" to if (asPassenger) ride.commentForDriver else ride.commentForPassenger,
        "unread_messages" to unread.size, "last_unread_message" to unread.lastOrNull()?.text,
    )
}

// ── Lookups ──
internal fun Backend.ownRequest(c: Call, id: Long): Req {
    val u = auth(c)
    return reqs[id]?.takeIf { it.passengerId == u.id } ?: notFound("Solicitud no encontrada.")
}

internal fun Backend.rideFor(u: User, id: Long): Ride =
    rides[id]?.takeIf { it.passengerId == u.id || it.driverId == driverOf(u)?.id } ?: notFound("Viaje no encontrado.")

/** An urban request for now: the ones that go to online drivers near the pickup. */
internal fun Req.immediate() = serviceType == "urban" && scheduledAt == null

/** Scheduled or intercity rides waiting for their day are reservations, not the current ride. */
internal fun Ride.reservation() = status == "driver_assigned" && (req.scheduledAt != null || req.serviceType == "intercity")

// ── Expiry ──
internal fun Backend.sweep() {
    val t = now()
    offers.values.filter { it.status == "pending" && t.isAfter(it.expiresAt) }.forEach { o ->
        o.status = "expired"
        reqs[o.requestId]?.let(::requestChanged)
    }
    reqs.values.filter { it.open && t.isAfter(it.expiresAt) }.forEach { r ->
        r.status = "expired"
        offers.values.filter { it.requestId == r.id && it.status == "pending" }.forEach { it.status = "expired" }
        requestChanged(r)
    }
}

/** Re-reads an open request's status from its offers and tells its listeners. */
internal fun Backend.requestChanged(r: Req) {
    if (r.open) r.status = if (offers.values.any { it.requestId == r.id && it.status == "pending" }) "offers_received" else "searching"
    val data = obj("ride_request_id" to r.id, "status" to r.status)
    broadcast("private-ride-request.${r.id}", "request.updated", data)
    broadcast("private-drivers.city.${r.cityId}.category.${r.categoryId}", "request.updated", data)
}

internal fun Backend.rideChanged(ride: Ride) {
    val data = obj("ride_id" to ride.id, "status" to ride.status)
    broadcast("private-ride.${ride.id}", "ride.updated", data)
    broadcast("private-driver.${ride.driverId}", "ride.updated", data)
}

// ── Quote and request ──
private class Draft(val city: JsonObject, val destCity: JsonObject?, val category: JsonObject, val origin: Place, val dest: Place,
                    val stops: List<Place>, val kind: String, val parcel: JsonObject?, val shared: Boolean, val seatCodes: List<String>, val route: Route)

internal fun Backend.route(points: List<Place>, intercity: Boolean, category: JsonObject, parcelSize: String?, shared: Boolean): Route {
    val km = points.zipWithNext { a, b -> meters(a.lat, a.lng, b.lat, b.lng) }.sum() / 1000 * rule("route_factor")
    val speed = rule(if (intercity) "speed_kmh_intercity" else "speed_kmh_urban")
    val p = category["pricing"]!!.jsonObject
    val extra = parcelSize?.let { data["parcel_sizes"]!!.jsonObject[it]?.jsonObject?.dbl("extra") } ?: 0.0
    val perKm = p.dbl(if (intercity) "per_km_intercity" else "per_km")!!
    val private = halves(maxOf(p.dbl("base")!! + perKm * km + extra, p.dbl("min_fare")!!))
    val seat = if (intercity) halves(private * rule("shared_seat_share")) else private
    val ref = if (shared) seat else private
    return Route((km * 1000).roundToInt(), (km / speed * 3600).roundToInt(), encodePolyline(points), ref, private, seat,
        money(ref * rule("min_offer_factor")), money(ref * rule("max_offer_factor")))
}

private fun halves(v: Double) = Math.round(v * 2) / 2.0

private fun Backend.draft(b: JsonObject): Draft {
    val city = city(b.needL("city_id")) ?: unprocessable("Esa ciudad no está disponible.", "invalid_city")
    val category = category(b.needL("vehicle_category_id")) ?: unprocessable("Esa categoría no existe.", "invalid_category")
    val destCityId = b.long("destination_city_id")
    val intercity = b.str("service_type") == "intercity" || (destCityId != null && destCityId != city.long("id"))
    val destCity = if (!intercity) null else city(destCityId)?.takeIf { it !== city } ?: unprocessable("Elige otra ciudad de destino.", "invalid_city")
    val origin = Place(b.need("origin_address"), b.needD("origin_lat"), b.needD("origin_lng"))
    val dest = Place(b.need("destination_address"), b.needD("destination_lat"), b.needD("destination_lng"))
    val stops = b.objs("stops").map { Place(it.need("address"), it.needD("lat"), it.needD("lng")) }
    val parcel = b["parcel"] as? JsonObject
    val kind = if (b.str("kind") == "parcel" || b.str("service_type") == "parcel" || parcel != null) "parcel" else "ride"
    val name = category.str("name")
    if (kind == "parcel") {
        val size = parcel?.need("size") ?: unprocessable("Faltan los datos del envío.", "parcel_required")
        if (category.list("parcel_sizes").orEmpty().none { (it as JsonPrimitive).content == size })
            unprocessable("$name no lleva paquetes de ese tamaño. Elige otra categoría.", "parcel_size_not_allowed")
    } else if (category.bool("parcels_only") == true) unprocessable("$name solo lleva encargos.", "category_parcels_only")
    if (intercity) {
        if (category.bool("allows_intercity") == false) unprocessable("$name no hace viajes a otras ciudades.", "category_not_intercity")
    } else {
        val km = { p: Place -> meters(city.dbl("lat")!!, city.dbl("lng")!!, p.lat, p.lng) / 1000 }
        if (city.bool("urban_service") == false)
            unprocessable("En ${city.str("name")} solo hacemos viajes desde y hacia otras ciudades. Usa «A otra ciudad».", "out_of_coverage")
        if (km(origin) > city.dbl("coverage_km")!!) unprocessable("Aún no operamos en esta zona.", "out_of_coverage")
        if ((stops + dest).any { km(it) > city.dbl("coverage_km")!! })
            unprocessable("El destino queda fuera de ${city.str("name")}. Para viajar a otra ciudad usa «A otra ciudad».", "out_of_coverage")
    }
    val shared = intercity && kind == "ride" && b.bool("is_shared") == true
    val layout = seatLayout.take(category.long("seats")!!.toInt())
    val seatCodes = if (!shared) emptyList() else b.list("seat_codes")?.map { (it as JsonPrimitive).content }?.distinct()?.ifEmpty { null }
        ?.onEach { if (it !in layout) unprocessable("Ese asiento no existe en este vehículo.", "invalid_seat") }
        ?: layout.take((b.long("seats") ?: 1).toInt().also { if (it !in 1..layout.size) unprocessable("Este vehículo lleva hasta ${layout.size} pasajeros.", "invalid_seats") })
    val route = route(listOf(origin) + stops + dest, intercity, category, parcel?.str("size"), shared)
    return Draft(city, destCity, category, origin, dest, stops, kind, parcel, shared, seatCodes, route)
}

internal fun Backend.quote(c: Call): JsonObject {
    auth(c)
    val r = draft(c.body).route
    return obj(
        "distance_m" to r.distanceM, "duration_s" to r.durationS, "route_polyline" to r.polyline, "route_is_approximate" to true,
        "reference_fare" to r.referenceFare, "min_offer" to r.minOffer, "max_offer" to r.maxOffer,
        "private_reference_fare" to r.privateFare, "shared_seat_fare" to r.seatFare, "currency" to "PEN",
        "disclaimer" to "Tarifa referencial por distancia aproximada; el precio final lo acuerdas con el conductor.",
    )
}

internal fun Backend.createRequest(c: Call): JsonObject {
    val u = auth(c)
    val b = c.body
    val d = draft(b)
    val offered = b.dbl("offered_fare")?.let(::money) ?: d.route.referenceFare
    if (offered < d.route.minOffer) unprocessable("La tarifa mínima para este viaje es ${soles(d.route.minOffer)}.", "fare_too_low")
    if (offered > d.route.maxOffer) unprocessable("La tarifa máxima para este viaje es ${soles(d.route.maxOffer)}.", "fare_too_high")
    val scheduledAt = b.str("scheduled_at")?.let(::parseTime)
    if (scheduledAt != null && scheduledAt.isBefore(now().plusSeconds(600)))
        unprocessable("Programa el viaje con al menos 10 minutos de anticipación.", "invalid_schedule")
    val promo = b.str("promo_code")?.ifBlank { null }?.let { promo(it) ?: unprocessable("El código «$it» no existe o ya venció.", "promo_invalid") }
    val payment = b.str("payment_method") ?: "cash"
    if (payment !in setOf("cash", "yape", "plin")) unprocessable("Elige efectivo, Yape o Plin.", "invalid_payment_method")
    val intercity = d.destCity != null
    if (!intercity && scheduledAt == null && reqs.values.any { it.passengerId == u.id && it.open && it.immediate() })
        conflict("Ya tienes una búsqueda en curso.", "request_active")
    val parcel = d.parcel?.let { p ->
        Parcel(p.need("description"), p.need("size"), p.dbl("weight_kg"), if (p.str("payer") == "recipient") "recipient" else "sender",
            p.need("recipient_name"), p.need("recipient_phone").filter(Char::isDigit).takeIf { it.length == 9 }
                ?: unprocessable("Escribe un celular de 9 dígitos para quien recibe.", "invalid_phone"),
            "%04d".format(random.nextInt(10_000)), rule("delivery_code_attempts").toInt())
    }
    val ttl = rule(if (!intercity && scheduledAt == null) "request_ttl_s" else "intercity_request_ttl_s").toLong()
    val r = Req(
        nextId("request"), u.id, d.city.long("id")!!, d.destCity?.long("id"), d.category.long("id")!!, d.origin, d.dest, d.stops,
        d.route, if (intercity) "intercity" else "urban", d.kind, parcel, scheduledAt, promo, d.shared, d.seatCodes, offered,
        payment, b.str("comment")?.trim()?.ifBlank { null }?.take(255), scheduledAt ?: now().plusSeconds(ttl),
    )
    reqs[r.id] = r
    broadcast("private-drivers.city.${r.cityId}.category.${r.categoryId}", "request.created", obj("ride_request_id" to r.id))
    return reqJson(r, u)
}

private fun Backend.openRequest(c: Call, id: Long): Req =
    ownRequest(c, id).takeIf { it.open } ?: conflict("Esta búsqueda ya terminó.", "request_closed")

internal fun Backend.cancelRequest(c: Call, id: Long): JsonObject {
    val r = openRequest(c, id)
    r.status = "cancelled"
    offers.values.filter { it.requestId == r.id && it.status == "pending" }.forEach { it.status = "expired" }
    requestChanged(r)
    return reqJson(r, auth(c))
}

internal fun Backend.raiseFare(c: Call, id: Long): JsonObject {
    val r = openRequest(c, id)
    val fare = money(c.body.needD("offered_fare"))
    if (fare <= r.offeredFare) unprocessable("La nueva tarifa debe ser mayor a ${soles(r.offeredFare)}.", "fare_not_higher")
    if (fare > r.route.maxOffer) unprocessable("La tarifa máxima para este viaje es ${soles(r.route.maxOffer)}.", "fare_too_high")
    r.offeredFare = fare
    if (r.immediate()) r.expiresAt = now().plusSeconds(rule("request_ttl_s").toLong())
    requestChanged(r)
    return reqJson(r, auth(c))
}

/** With auto-accept on, a pending offer at (or under) the fare is taken at once. */
internal fun Backend.setAutoAccept(c: Call, id: Long): JsonObject {
    val r = openRequest(c, id)
    r.autoAccept = c.body.bool("enabled") ?: unprocessable("Falta el dato «enabled».")
    if (r.autoAccept) offers.values.firstOrNull { it.requestId == r.id && it.status == "pending" && it.price <= r.offeredFare }?.let { accept(it, r) }
    requestChanged(r)
    return reqJson(r, auth(c))
}

internal fun Backend.uploadItemPhoto(c: Call, id: Long): JsonObject {
    val r = ownRequest(c, id)
    val parcel = r.parcel ?: unprocessable("Esta solicitud no es un envío.", "not_a_parcel")
    parcel.itemPhoto = c.parts["photo"]?.takeIf { it.isNotEmpty() } ?: unprocessable("Adjunta la foto del paquete.", "photo_required")
    return obj("ok" to true)
}

// ── Offers ──
private fun Backend.passengerOffer(c: Call, id: Long): Pair<Offer, Req> {
    val u = auth(c)
    val o = offers[id] ?: notFound("Oferta no encontrada.")
    val r = reqs.getValue(o.requestId).takeIf { it.passengerId == u.id } ?: notFound("Oferta no encontrada.")
    if (!r.open) conflict("Esta búsqueda ya terminó.", "request_closed")
    if (o.status != "pending") conflict("Esta oferta ya no está vigente.", "offer_closed")
    return o to r
}

internal fun Backend.acceptOffer(c: Call, id: Long): JsonObject {
    val (o, r) = passengerOffer(c, id)
    return rideJson(accept(o, r), auth(c))
}

internal fun Backend.rejectOffer(c: Call, id: Long): JsonObject {
    val (o, r) = passengerOffer(c, id)
    o.status = "rejected"
    broadcast("private-driver.${o.driverId}", "offer.updated", obj("offer_id" to o.id, "status" to o.status))
    requestChanged(r)
    return offerJson(o)
}

/** The driver's ride that keeps them busy now (not a reservation waiting for its day). */
internal fun Backend.currentRide(d: Driver) = rides.values.lastOrNull { it.driverId == d.id && it.active && !it.reservation() }

/**
 * Turns the offer into a ride: the other pending offers are turned down, a shared request opens a
 * shared departure with the rest of the seats, and a promo code or the first-ride discount lowers
 * what the passenger pays (the platform credits it to the driver at completion).
 */
internal fun Backend.accept(o: Offer, r: Req): Ride {
    val d = drivers.getValue(o.driverId)
    if (r.immediate() && currentRide(d) != null) {
        o.status = "expired"
        requestChanged(r)
        conflict("Ese conductor ya tomó otro viaje. Elige otra oferta.", "driver_busy")
    }
    o.status = "accepted"
    offers.values.filter { it.requestId == r.id && it.status == "pending" }.forEach {
        it.status = "rejected"
        broadcast("private-driver.${it.driverId}", "offer.updated", obj("offer_id" to it.id, "status" to it.status))
    }
    val fare = money(o.price * if (r.isShared) r.seats else 1)
    val departure = if (!r.isShared) null else Departure(
        nextId("departure"), d.id, r.cityId, r.destCityId!!, r.categoryId,
        r.scheduledAt ?: now().plusSeconds(rule("departure_lead_min").toLong() * 60), o.price,
    ).also { departures[it.id] = it }
    val ride = Ride(nextId("ride"), r, d.id, r.passengerId, fare, discountOf(r.passengerId, r.promo, fare), departure?.id)
    ride.times["driver_assigned"] = now()
    rides[ride.id] = ride
    r.status = "accepted"
    r.rideId = ride.id
    requestChanged(r)
    broadcast("private-driver.${d.id}", "offer.updated", obj("offer_id" to o.id, "status" to o.status, "ride_id" to ride.id))
    return ride
}

private fun Backend.discountOf(passengerId: Long, promo: JsonObject?, fare: Double): Double = when {
    promo != null -> discountFor(promo, fare)
    firstRide(passengerId) -> money(fare * rule("first_ride_discount_percent") / 100)
    else -> 0.0
}

// ── Passenger lists ──
internal fun Backend.currentState(c: Call): JsonObject {
    val u = auth(c)
    rides.values.lastOrNull { it.passengerId == u.id && it.active && !it.reservation() }
        ?.let { return obj("type" to "ride", "ride" to rideJson(it, u)) }
    reqs.values.lastOrNull { it.passengerId == u.id && it.open && it.immediate() }
        ?.let { return obj("type" to "ride_request", "ride_request" to reqJson(it, u)) }
    return obj("type" to "none")
}

internal fun Backend.myParcels(c: Call): JsonObject {
    val u = auth(c)
    val mine = rides.values.filter { it.passengerId == u.id && it.req.kind == "parcel" }.sortedByDescending { it.id }
    return obj(
        "requests" to reqs.values.filter { it.passengerId == u.id && it.open && it.kind == "parcel" }.map { reqJson(it, u) },
        "active" to mine.filter { it.active }.map { rideJson(it, u) },
        "recent" to mine.filter { !it.active }.take(10).map { rideJson(it, u) },
    )
}

internal fun Req.booked() = scheduledAt != null || serviceType == "intercity"

internal fun Backend.myReservations(c: Call): JsonObject {
    val u = auth(c)
    return obj(
        "requests" to reqs.values.filter { it.passengerId == u.id && it.open && it.booked() }.map { reqJson(it, u) },
        "rides" to rides.values.filter { it.passengerId == u.id && it.active && it.req.booked() }.map { rideJson(it, u) },
    )
}

/** Rides as passenger or driver, newest first, filtered by type (urban, intercity, parcel) and status. */
internal fun Backend.history(c: Call): JsonObject {
    val u = auth(c)
    val asDriver = c.q("as") == "driver"
    val d = driverOf(u)
    val type = c.q("type")
    val status = c.q("status")
    val list = rides.values.filter { if (asDriver) it.driverId == d?.id else it.passengerId == u.id }
        .filter { type == null || (if (type == "parcel") it.req.kind == "parcel" else it.req.kind == "ride" && it.req.serviceType == type) }
        .filter { status == null || it.status == status }
        .sortedByDescending { it.id }
    val size = rule("page_size").toInt()
    val last = ceil(list.size / size.toDouble()).toInt().coerceAtLeast(1)
    val page = (c.q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
    return obj(
        "data" to list.drop((page - 1) * size).take(size).map { rideJson(it, u) },
        "meta" to obj("current_page" to page, "last_page" to last),
    )
}

// ── Rides ──
private fun Backend.driverRide(c: Call, id: Long): Pair<User, Ride> {
    val u = auth(c)
    val ride = rideFor(u, id)
    if (ride.driverId != driverOf(u)?.id) forbidden("Solo el conductor puede hacer esto.")
    return u to ride
}

internal fun Backend.advanceRide(c: Call, id: Long): JsonObject {
    val (u, ride) = driverRide(c, id)
    val to = c.body.need("status")
    if (!ride.active) conflict("Este viaje ya terminó.", "ride_closed")
    if (to != RIDE_FLOW[RIDE_FLOW.indexOf(ride.status) + 1])
        conflict("No puedes pasar de «${rideLabel(ride.status, false)}» a «${rideLabel(to, false)}».", "invalid_transition")
    if (to == "completed" && ride.req.kind == "parcel") unprocessable("Confirma la entrega con el código de quien recibe.", "delivery_code_required")
    if (to == "completed") complete(ride) else {
        ride.status = to
        ride.times[to] = now()
    }
    rideChanged(ride)
    return rideJson(ride, u)
}

/** Completion: the commission (the driver's level rate) leaves the wallet, a discount comes back to it. */
private fun Backend.complete(ride: Ride) {
    val d = drivers.getValue(ride.driverId)
    val rate = commissionRate(d)
    ride.status = "completed"
    ride.times["completed"] = now()
    ride.commission = money(ride.fare * rate)
    addTx(d, "commission", "Comisión del viaje #${ride.id}", -ride.commission, ride.id)
    if (ride.discount > 0) addTx(d, "promo", "Promoción cubierta por la plataforma (viaje #${ride.id})", ride.discount, ride.id)
}

internal fun Backend.cancelRide(c: Call, id: Long): JsonObject {
    val u = auth(c)
    val ride = rideFor(u, id)
    if (ride.status !in RIDE_FLOW.take(3)) conflict("Este viaje ya no se puede cancelar.", "ride_not_cancellable")
    val reason = c.body.long("cancellation_reason_id")?.let { rid ->
        data.objs("cancellation_reasons").firstOrNull { it.long("id") == rid } ?: unprocessable("Elige un motivo de la lista.", "invalid_reason")
    }
    val by = if (u.id == ride.passengerId) "Cancelado por el pasajero" else "Cancelado por el conductor"
    ride.cancelNote = listOfNotNull(by, reason?.str("label"), c.body.str("note")?.trim()?.ifBlank { null }).joinToString(" · ")
    ride.status = "cancelled"
    ride.times["cancelled"] = now()
    rideChanged(ride)
    return rideJson(ride, u)
}

internal fun Backend.rateRide(c: Call, id: Long): JsonObject {
    val u = auth(c)
    val ride = rideFor(u, id)
    val stars = c.body.long("stars")?.toInt()?.takeIf { it in 1..5 } ?: unprocessable("Elige de 1 a 5 estrellas.", "invalid_stars")
    if (ride.status != "completed") conflict("Podrás calificar cuando termine el viaje.", "ride_not_completed")
    if ((if (u.id == ride.passengerId) ride.starsForDriver else ride.starsForPassenger) != null) conflict("Ya calificaste este viaje.", "already_rated")
    if (u.id == ride.passengerId) ride.starsForDriver = stars else ride.starsForPassenger = stars
    val comment = c.body.str("comment")?.trim()?.ifBlank { null }
    if (u.id == ride.passengerId) ride.commentForDriver = comment else ride.commentForPassenger = comment
    return obj("message" to "¡Gracias por tu calificación!")
}

private fun Backend.messageJson(m: Message, viewer: User) = obj(
    "id" to m.id, "text" to m.text, "mine" to (m.senderId == viewer.id), "sender_name" to users.getValue(m.senderId).name, "created_at" to m.at,
)

/** Messages after after_id; reading them marks the chat read for the caller. */
internal fun Backend.messages(c: Call, id: Long): JsonElement {
    val u = auth(c)
    val ride = rideFor(u, id)
    val after = c.q("after_id")?.toLongOrNull() ?: 0
    ride.messages.lastOrNull()?.let { ride.lastRead[u.id] = it.id }
    return json(ride.messages.filter { it.id > after }.map { messageJson(it, u) })
}

internal fun Backend.sendMessage(c: Call, id: Long): JsonObject {
    val u = auth(c)
    val ride = rideFor(u, id)
    val text = c.body.need("text").trim()
    if (text.length > 1000) unprocessable("El mensaje es muy largo.", "message_too_long")
    if (!ride.active) conflict("El viaje terminó; el chat está cerrado.", "chat_closed")
    val m = Message(nextId("message"), u.id, text, now())
    ride.messages += m
    ride.lastRead[u.id] = m.id
    broadcast("private-ride.${ride.id}", "ride.message", obj("ride_id" to ride.id, "message_id" to m.id))
    return messageJson(m, u)
}

internal fun Backend.confirmPayment(c: Call, id: Long): JsonObject {
    val (_, ride) = driverRide(c, id)
    if (ride.status != "in_progress" && ride.status != "completed") conflict("Podrás confirmar el pago cuando el viaje haya empezado.", "payment_too_early")
    ride.paymentStatus = "confirmed"
    rideChanged(ride)
    return obj("status" to ride.paymentStatus, "amount" to money(ride.fare - ride.discount))
}

/** Delivery: the recipient's 4-digit code (a few attempts) and a photo; it completes the ride. */
internal fun Backend.deliver(c: Call, id: Long): JsonObject {
    val (u, ride) = driverRide(c, id)
    val parcel = ride.req.parcel ?: unprocessable("Este viaje no es un envío.", "not_a_parcel")
    if (ride.status != "in_progress") conflict("Primero recoge el paquete y ponte en camino.", "ride_not_in_progress")
    if (parcel.attemptsLeft <= 0) unprocessable("Se agotaron los intentos del código. Comunícate con soporte.", "delivery_code_locked")
    val photo = c.parts["photo"]?.takeIf { it.isNotEmpty() } ?: unprocessable("Toma una foto de la entrega.", "photo_required")
    if (c.text("code") != parcel.code) {
        parcel.attemptsLeft--
        rideChanged(ride)
        unprocessable(
            if (parcel.attemptsLeft > 0) "Código incorrecto. Te quedan ${parcel.attemptsLeft} intentos."
            else "Código incorrecto. Se agotaron los intentos; comunícate con soporte.", "wrong_delivery_code",
        )
    }
    parcel.deliveryPhoto = photo
    parcel.deliveredAt = now()
    complete(ride)
    rideChanged(ride)
    return rideJson(ride, u)
}

internal fun Backend.ridePhoto(c: Call, id: Long, delivery: Boolean): Raw {
    val parcel = rideFor(auth(c), id).req.parcel
    val bytes = (if (delivery) parcel?.deliveryPhoto else parcel?.itemPhoto) ?: notFound("No hay foto.")
    return Raw(bytes, "image/jpeg")
}

// ── Shared departures ──
private fun Backend.departureRides(dep: Departure) = rides.values.filter { it.departureId == dep.id && it.status != "cancelled" }

/** Open while its time has not come and none of its rides has started. */
private fun Backend.departureOpen(dep: Departure) =
    dep.at.isAfter(now()) && departureRides(dep).let { r -> r.isNotEmpty() && r.all { it.status == "driver_assigned" } }

private fun Backend.departureJson(dep: Departure, viewer: User): JsonObject {
    val category = category(dep.categoryId)!!
    val layout = seatLayout.take(category.long("seats")!!.toInt())
    val booked = departureRides(dep)
    val taken = booked.flatMap { it.req.seatCodes }.toSet()
    val mine = booked.filter { it.passengerId == viewer.id }.flatMap { it.req.seatCodes }.toSet()
    val d = drivers.getValue(dep.driverId)
    val v = d.vehicle
    return obj(
        "id" to dep.id, "scheduled_at" to dep.at, "origin_city_name" to city(dep.originCityId)?.str("name"),
        "destination_city_name" to city(dep.destCityId)?.str("name"), "price_per_seat" to dep.pricePerSeat,
        "seats_total" to layout.size, "seats_free" to layout.count { it !in taken }, "joined" to mine.isNotEmpty(),
        "seats" to layout.map { obj("code" to it, "label" to seatLabel(it), "taken" to (it in taken), "mine" to (it in mine)) },
        "driver" to obj("name" to userOf(d).name, "rating" to driverRating(d), "rides_count" to driverTrips(d)),
        "vehicle" to obj("label" to "${v.brand} ${v.model} · ${v.color} · ${v.plate}", "category" to category.str("name")),
    )
}

internal fun Backend.sharedDepartures(c: Call): JsonObject {
    val u = auth(c)
    val from = c.q("city_id")?.toLongOrNull() ?: unprocessable("Falta el dato «city_id».")
    val to = c.q("destination_city_id")?.toLongOrNull()
    return obj("data" to departures.values
        .filter { it.originCityId == from && (to == null || it.destCityId == to) && departureOpen(it) }
        .sortedBy { it.at }.map { departureJson(it, u) })
}

/** Takes free seats on a departure: makes an accepted request and its ride at the price per seat. */
internal fun Backend.joinDeparture(c: Call, id: Long): JsonObject {
    val u = auth(c)
    val b = c.body
    val dep = departures[id]?.takeIf { departureOpen(it) } ?: conflict("Esta salida ya no está disponible.", "departure_closed")
    val d = drivers.getValue(dep.driverId)
    if (d.userId == u.id) forbidden("No puedes reservar en tu propia salida.")
    if (departureRides(dep).any { it.passengerId == u.id }) conflict("Ya tienes asientos en esta salida.", "already_joined")
    val category = category(dep.categoryId)!!
    val layout = seatLayout.take(category.long("seats")!!.toInt())
    val taken = departureRides(dep).flatMap { it.req.seatCodes }.toSet()
    val codes = b.list("seat_codes")?.map { (it as JsonPrimitive).content }?.distinct().orEmpty()
    if (codes.isEmpty()) unprocessable("Elige al menos un asiento.", "seats_required")
    codes.forEach {
        if (it !in layout) unprocessable("Ese asiento no existe en este vehículo.", "invalid_seat")
        if (it in taken) conflict("El asiento «${seatLabel(it)}» ya está ocupado.", "seat_taken")
    }
    val payment = b.str("payment_method") ?: "cash"
    if (payment !in setOf("cash", "yape", "plin")) unprocessable("Elige efectivo, Yape o Plin.", "invalid_payment_method")
    val destCity = city(dep.destCityId)!!
    val origin = Place(b.need("origin_address"), b.needD("origin_lat"), b.needD("origin_lng"))
    val dest = Place(b.str("destination_address")?.ifBlank { null } ?: "Centro de ${destCity.str("name")}", destCity.dbl("lat")!!, destCity.dbl("lng")!!)
    val r = Req(
        nextId("request"), u.id, dep.originCityId, dep.destCityId, dep.categoryId, origin, dest, emptyList(),
        route(listOf(origin, dest), true, category, null, true), "intercity", "ride", null, dep.at, null, true, codes,
        dep.pricePerSeat, payment, b.str("comment")?.trim()?.ifBlank { null }?.take(255), dep.at,
    )
    r.status = "accepted"
    reqs[r.id] = r
    val fare = money(dep.pricePerSeat * codes.size)
    val ride = Ride(nextId("ride"), r, d.id, u.id, fare, discountOf(u.id, null, fare), dep.id)
    ride.times["driver_assigned"] = now()
    rides[ride.id] = ride
    r.rideId = ride.id
    rideChanged(ride)
    return rideJson(ride, u)
}
