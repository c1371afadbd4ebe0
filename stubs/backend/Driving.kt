/*
 * Stand-in for the app's backend (tests and the local start only): the driver side — profile and
 * documents, approval, going online, location, the request feeds, offers, wallet, earnings and
 * performance. Approval rule: a profile is approved as soon as every document type listed in
 * data.json's required_documents has been uploaded; that also credits the welcome bonus.
 */
package stubs.backend

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.math.roundToInt

internal fun Backend.profileOf(u: User): Driver =
    driverOf(u) ?: conflict("Primero registra tus datos de conductor.", "driver_profile_missing")

private fun Backend.approvedDriver(c: Call): Pair<User, Driver> {
    val u = auth(c)
    val d = profileOf(u)
    if (!d.approved) forbidden("Tu cuenta de conductor aún no está aprobada.", "driver_not_approved")
    return u to d
}

/** Online with a recent location: what urban requests need. */
private fun Backend.requireLive(d: Driver) {
    if (!d.online) conflict("Estás desconectado. Conéctate para ver solicitudes.", "driver_offline")
    if (!fresh(d)) conflict("Tu ubicación no se está actualizando. Revisa que el GPS esté encendido.", "location_stale")
}

internal fun Backend.addTx(d: Driver, type: String, label: String, amount: Double, rideId: Long? = null) {
    d.txs += Tx(nextId("tx"), type, label, money(amount), money(d.balance + amount), rideId, now())
}

private fun Backend.canWork(d: Driver) = d.balance >= rule("min_balance")

private fun Backend.monthStart() = LocalDate.now(LIMA).withDayOfMonth(1).atStartOfDay(LIMA).toInstant()

private fun Backend.monthTrips(d: Driver) =
    rides.values.count { it.driverId == d.id && it.status == "completed" && !it.times["completed"]!!.isBefore(monthStart()) }

private fun Backend.levelFor(trips: Int) = levels.last { it.long("min_trips")!! <= trips }

internal fun Backend.commissionRate(d: Driver) = levelFor(monthTrips(d)).dbl("commission_rate")!!

private fun Backend.driverJson(d: Driver): JsonObject {
    val missing = requiredDocs.filter { it.str("type") !in d.docs }.map { it.str("label") }
    return obj(
        "id" to d.id, "status" to if (d.approved) "approved" else "pending",
        "status_label" to if (d.approved) "Aprobado" else "En revisión",
        "review_note" to missing.takeIf { it.isNotEmpty() }?.let { "Falta subir: ${it.joinToString(", ")}." },
        "city_id" to d.cityId, "is_online" to d.online, "rating" to driverRating(d), "rides_count" to driverTrips(d),
        "photo_url" to avatarUrl(userOf(d)), "license_number" to d.license, "license_expires_at" to d.licenseExpires,
        "vehicle" to vehicleJson(d.vehicle),
        "documents" to d.docs.values.map { obj("id" to it.id, "type" to it.type, "status" to if (d.approved) "approved" else "pending") },
        "wallet_balance" to d.balance, "can_work" to canWork(d),
    )
}

internal fun Backend.driverProfile(c: Call): JsonObject {
    val d = driverOf(auth(c))
    return obj("profile" to d?.let { driverJson(it) }, "welcome_bonus" to rule("welcome_bonus").takeIf { d?.approved != true })
}

internal fun Backend.registerDriver(c: Call): JsonObject {
    val u = auth(c)
    val b = c.body
    val cityId = b.needL("city_id").also { city(it) ?: unprocessable("Esa ciudad no está disponible.", "invalid_city") }
    val dni = b.need("dni_number").trim().takeIf { it.length == 8 && it.all(Char::isDigit) } ?: unprocessable("El DNI debe tener 8 dígitos.", "invalid_dni")
    val expires = runCatching { LocalDate.parse(b.need("license_expires_at").take(10)) }.getOrNull()
        ?: unprocessable("La fecha de vencimiento de la licencia no es válida.", "invalid_license")
    if (!expires.isAfter(LocalDate.now(LIMA))) unprocessable("Tu licencia está vencida.", "license_expired")
    val v = b["vehicle"] as? JsonObject ?: unprocessable("Faltan los datos del vehículo.", "vehicle_required")
    val categoryId = v.needL("vehicle_category_id").also { category(it) ?: unprocessable("Esa categoría no existe.", "invalid_category") }
    val year = v.needL("year").toInt()
    if (year !in 1990..LocalDate.now(LIMA).year + 1) unprocessable("El año del vehículo no es válido.", "invalid_year")
    val plate = v.need("plate").trim().uppercase()
    if (plate.count(Char::isLetterOrDigit) !in 5..7) unprocessable("La placa no es válida.", "invalid_plate")
    val d = driverOf(u) ?: Driver(nextId("driver"), u.id).also { drivers[it.id] = it }
    d.cityId = cityId
    d.dni = dni
    d.license = b.need("license_number").trim().uppercase()
    d.licenseExpires = expires.toString()
    d.vehicle = Vehicle(categoryId, plate, v.need("brand").trim(), v.need("model").trim(), year, v.need("color").trim())
    u.driverMode = true
    approveIfComplete(d)
    return driverJson(d)
}

private fun Backend.approveIfComplete(d: Driver) {
    if (d.approved || requiredDocs.any { it.str("type") !in d.docs }) return
    d.approved = true
    addTx(d, "bonus", "Bono de bienvenida", rule("welcome_bonus"))
}

internal fun Backend.uploadDocument(c: Call): JsonObject {
    val d = profileOf(auth(c))
    val type = c.text("type") ?: unprocessable("Falta el tipo de documento.", "invalid_document_type")
    if (requiredDocs.none { it.str("type") == type }) unprocessable("Tipo de documento no válido.", "invalid_document_type")
    val file = c.parts["file"]?.takeIf { it.isNotEmpty() } ?: unprocessable("Adjunta la foto del documento.", "file_required")
    val doc = Doc(nextId("document"), type, file)
    d.docs[type] = doc
    approveIfComplete(d)
    return obj("id" to doc.id, "type" to doc.type, "status" to if (d.approved) "approved" else "pending")
}

internal fun Backend.setOnline(c: Call): JsonObject {
    val (_, d) = approvedDriver(c)
    d.online = c.body.bool("online") ?: unprocessable("Falta el dato «online».")
    return driverJson(d)
}

internal fun Backend.updateLocation(c: Call): JsonObject {
    val d = driverOf(auth(c))
    if (d == null || !d.online) conflict("Estás desconectado; no compartimos tu ubicación.", "driver_offline")
    val b = c.body
    d.loc = Loc(b.needD("lat"), b.needD("lng"), b.long("heading")?.toInt(), now())
    rides.values.filter { it.driverId == d.id && it.active }.forEach {
        broadcast("private-ride.${it.id}", "driver.location", obj("ride_id" to it.id))
    }
    return obj("ok" to true)
}

internal fun Backend.driverCurrent(c: Call): JsonObject {
    val u = auth(c)
    val d = driverOf(u) ?: return obj("type" to "none")
    currentRide(d)?.let { return obj("type" to "ride", "ride" to rideJson(it, u)) }
    val pending = offers.values.filter { it.driverId == d.id && it.status == "pending" }
    return obj("type" to if (pending.isEmpty()) "none" else "offers", "offers" to pending.map { offerJson(it) })
}

/** Urban requests for now in the driver's city and category, pickup within request_radius_km, nearest first. */
internal fun Backend.nearbyRequests(c: Call): JsonElement {
    val (u, d) = approvedDriver(c)
    requireLive(d)
    val here = d.loc!!
    val near = reqs.values.filter { it.open && it.immediate() && feedsTo(it, d) }
        .map { it to meters(here.lat, here.lng, it.origin.lat, it.origin.lng) }
        .filter { it.second <= rule("request_radius_km") * 1000 }
        .sortedBy { it.second }
    return json(near.map { reqJson(it.first, u) })
}

private fun Backend.feedsTo(r: Req, d: Driver) = r.cityId == d.cityId && r.categoryId == d.vehicle.categoryId && r.passengerId != d.userId

/** Intercity and scheduled requests leaving from the driver's city in their category, soonest first. */
internal fun Backend.intercityRequests(c: Call): JsonElement {
    val (u, d) = approvedDriver(c)
    return json(reqs.values.filter { it.open && it.booked() && feedsTo(it, d) }.sortedBy { it.scheduledAt ?: it.expiresAt }.map { reqJson(it, u) })
}

internal fun Backend.driverReservations(c: Call): JsonElement {
    val u = auth(c)
    val d = driverOf(u) ?: return json(emptyList<JsonObject>())
    return json(rides.values.filter { it.driverId == d.id && it.active && it.req.booked() }.sortedBy { it.req.scheduledAt }.map { rideJson(it, u) })
}

/**
 * An offer at the fare (no price, or the fare itself) or a counter-offer. Needs the wallet at or
 * above min_balance; urban requests for now also need the driver online with a fresh location and
 * free of another ride. A new offer replaces the driver's pending one on the same request.
 */
internal fun Backend.makeOffer(c: Call, id: Long): JsonObject {
    val (_, d) = approvedDriver(c)
    val r = reqs[id]?.takeIf { feedsTo(it, d) } ?: notFound("Solicitud no encontrada.")
    if (!r.open) conflict("Esta solicitud ya no está disponible.", "request_closed")
    if (r.immediate()) {
        requireLive(d)
        if (currentRide(d) != null) conflict("Termina tu viaje actual antes de ofertar.", "driver_busy")
    }
    if (!canWork(d)) conflict("Tu saldo es menor a ${soles(rule("min_balance"))}. Recarga tu billetera para seguir ofertando.", "wallet_low_balance")
    val price = c.body.dbl("price")?.let(::money) ?: r.offeredFare
    if (price <= 0) unprocessable("Escribe un precio válido.", "invalid_price")
    offers.values.filter { it.requestId == r.id && it.driverId == d.id && it.status == "pending" }.forEach { it.status = "withdrawn" }
    val expires = if (r.immediate()) minOf(now().plusSeconds(rule("offer_ttl_s").toLong()), r.expiresAt) else r.expiresAt
    val o = Offer(nextId("offer"), r.id, d.id, price, price != r.offeredFare, expires,
        d.loc?.let { meters(it.lat, it.lng, r.origin.lat, r.origin.lng).roundToInt() })
    offers[o.id] = o
    broadcast("private-ride-request.${r.id}", "offer.created", obj("offer_id" to o.id))
    requestChanged(r)
    if (r.autoAccept && price <= r.offeredFare) accept(o, r)
    return offerJson(o)
}

internal fun Backend.withdrawOffer(c: Call, id: Long): JsonObject {
    val (_, d) = approvedDriver(c)
    val o = offers[id]?.takeIf { it.driverId == d.id } ?: notFound("Oferta no encontrada.")
    if (o.status != "pending") conflict("Esta oferta ya no se puede retirar.", "offer_closed")
    o.status = "withdrawn"
    requestChanged(reqs.getValue(o.requestId))
    return offerJson(o)
}

/** The parcel photo of a request the driver can see (open in their feed, or theirs to carry). */
internal fun Backend.driverItemPhoto(c: Call, id: Long): Raw {
    val (_, d) = approvedDriver(c)
    val r = reqs[id]?.takeIf { (it.open && feedsTo(it, d)) || it.rideId?.let(rides::get)?.driverId == d.id } ?: notFound("Solicitud no encontrada.")
    return Raw(r.parcel?.itemPhoto ?: notFound("No hay foto."), "image/jpeg")
}

internal fun Backend.walletJson(d: Driver) = obj(
    "currency" to "PEN", "balance" to d.balance, "min_balance" to rule("min_balance"), "can_work" to canWork(d),
    "commission_rate" to commissionRate(d), "recharge" to data["recharge"],
    "pending_recharges" to d.recharges.reversed().map {
        obj("id" to it.id, "amount" to it.amount, "method" to it.method, "status" to it.status,
            "status_label" to RECHARGE_LABELS[it.status], "review_note" to it.reviewNote, "created_at" to it.at)
    },
    "transactions" to d.txs.reversed().map {
        obj("id" to it.id, "type" to it.type, "label" to it.label, "amount" to it.amount, "balance_after" to it.balanceAfter, "ride_id" to it.rideId, "created_at" to it.at)
    },
)

private val RECHARGE_LABELS = mapOf("pending" to "En revisión", "approved" to "Aprobada", "rejected" to "Rechazada")

/** A recharge request stays pending until an admin reviews it in the web panel (Accounts.kt). */
internal fun Backend.recharge(c: Call): JsonObject {
    val d = profileOf(auth(c))
    val rules = data["recharge"]!!.jsonObject
    val amount = c.text("amount")?.replace(',', '.')?.toDoubleOrNull()?.let(::money)
    if (amount == null || amount < rules.dbl("min")!! || amount > rules.dbl("max")!!)
        unprocessable("El monto debe estar entre ${soles(rules.dbl("min")!!)} y ${soles(rules.dbl("max")!!)}.", "invalid_amount")
    val method = c.text("method")
    if (rules.list("methods").orEmpty().none { (it as JsonPrimitive).content == method }) unprocessable("Elige Yape o Plin.", "invalid_method")
    val code = c.text("operation_code")?.takeIf { it.length >= 4 } ?: unprocessable("Escribe el número de operación.", "operation_code_required")
    if (drivers.values.any { dr -> dr.recharges.any { it.operationCode == code } }) conflict("Ese número de operación ya fue registrado.", "duplicate_operation")
    d.recharges += Recharge(nextId("recharge"), amount, method!!, code, c.parts["proof"], now())
    return walletJson(d)
}

internal fun Backend.earnings(c: Call): JsonObject {
    val d = profileOf(auth(c))
    val done = rides.values.filter { it.driverId == d.id && it.status == "completed" }
    val today = LocalDate.now(LIMA)
    fun period(from: LocalDate): JsonObject {
        val list = done.filter { !it.times["completed"]!!.isBefore(from.atStartOfDay(LIMA).toInstant()) }
        val gross = money(list.sumOf { it.fare })
        val commission = money(list.sumOf { it.commission })
        return obj("trips" to list.size, "gross" to gross, "commission" to commission, "net" to money(gross - commission))
    }
    return obj(
        "currency" to "PEN", "today" to period(today), "week" to period(today.with(DayOfWeek.MONDAY)),
        "month" to period(today.withDayOfMonth(1)), "wallet_balance" to d.balance, "commission_rate" to commissionRate(d),
        "promo_credit" to money(d.txs.filter { it.type == "promo" }.sumOf { it.amount }),
    )
}

/** Level by trips this month; the projection scales them to the whole month. */
internal fun Backend.performance(c: Call): JsonObject {
    val d = profileOf(auth(c))
    val trips = monthTrips(d)
    val today = LocalDate.now(LIMA)
    val projected = trips * today.lengthOfMonth() / today.dayOfMonth
    val level = levelFor(trips)
    return obj(
        "level" to level, "next_level" to levels.firstOrNull { it.long("min_trips")!! > trips },
        "month_trips" to trips, "projected_level" to levelFor(projected),
        "month_ends_at" to today.withDayOfMonth(today.lengthOfMonth()).toString(),
        "commission_rate" to level.dbl("commission_rate"), "rating" to driverRating(d), "rides_count" to driverTrips(d),
        "photo_url" to avatarUrl(userOf(d)), "levels" to levels,
    )
}

/** The admin's review of a pending recharge: approving credits the wallet. */
internal fun Backend.reviewRecharge(rechargeId: Long, approve: Boolean) {
    val d = drivers.values.firstOrNull { dr -> dr.recharges.any { it.id == rechargeId } } ?: notFound("Recarga no encontrada.")
    val r = d.recharges.first { it.id == rechargeId }
    if (r.status != "pending") conflict("Esta recarga ya fue revisada.", "recharge_reviewed")
    r.status = if (approve) "approved" else "rejected"
    if (approve) addTx(d, "recharge", "Recarga por ${r.method.replaceFirstChar(Char::uppercase)} (op. ${r.operationCode})", r.amount)
    else r.reviewNote = "No encontramos el pago con ese número de operación."
    broadcast("private-driver.${d.id}", "wallet.updated", obj("recharge_id" to r.id, "status" to r.status))
}
