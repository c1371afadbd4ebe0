/*
 * Stand-in for the app's backend (tests and the local start only): accounts and the small account
 * services — register, login, Google sign-in, logout, profile and photo, account deletion, saved
 * addresses, devices, support tickets, promo codes, place search, nearby cars and the admin panel
 * link and page. An account whose email starts with "admin@" is an admin.
 */
package stubs.backend

import java.text.Normalizer
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

internal fun Backend.auth(c: Call): User =
    c.token?.let { tokens[it] }?.let { users[it] } ?: throw Fail(401, "Sesión expirada.")

internal fun Backend.userJson(u: User): JsonObject {
    val mine = rides.values.filter { it.passengerId == u.id }
    return obj(
        "id" to u.id, "name" to u.name, "phone" to u.phone, "email" to u.email, "role" to u.role,
        "status" to "active", "avatar_url" to avatarUrl(u), "phone_verified" to false,
        "first_ride_discount_percent" to rule("first_ride_discount_percent").takeIf { it > 0 && firstRide(u.id) },
        "has_password" to (u.password != null), "has_google" to (u.googleSub != null),
        "passenger" to obj("rating" to passengerRating(u.id), "rides_count" to mine.count { it.status == "completed" }),
        "admin_role" to "Administrador".takeIf { u.role == "admin" },
    )
}

/** No ride of the passenger has gone ahead yet (cancelled ones don't count). */
internal fun Backend.firstRide(userId: Long) = rides.values.none { it.passengerId == userId && it.status != "cancelled" }

internal fun Backend.passengerRating(userId: Long): Double? =
    rides.values.filter { it.passengerId == userId }.mapNotNull { it.starsForPassenger }.takeIf { it.isNotEmpty() }?.average()

private fun Backend.authResponse(u: User) = obj("token" to issueToken(u), "user" to userJson(u))

private fun Backend.findByEmail(email: String) = users.values.firstOrNull { it.email == email.trim().lowercase() }

private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

private fun Backend.checkEmail(raw: String, except: User? = null): String {
    val email = raw.trim().lowercase()
    if (!EMAIL.matches(email)) unprocessable("Escribe un correo válido.", "invalid_email")
    if (findByEmail(email).let { it != null && it !== except }) unprocessable("Ese correo ya está registrado.", "email_taken")
    return email
}

private fun checkPhone(raw: String): String =
    raw.filter(Char::isDigit).takeIf { it.length == 9 } ?: unprocessable("Escribe un celular de 9 dígitos.", "invalid_phone")

private fun checkName(raw: String): String =
    raw.trim().takeIf { it.length >= 2 } ?: unprocessable("Escribe tu nombre.", "invalid_name")

private fun Backend.newUser(name: String, email: String, phone: String, password: String?): User =
    User(nextId("user"), name, email, phone, password).also { users[it.id] = it }

internal fun Backend.register(c: Call): JsonObject {
    val b = c.body
    val name = checkName(b.need("name"))
    val email = checkEmail(b.need("email"))
    val phone = checkPhone(b.need("phone"))
    val password = b.need("password")
    if (password.length < 6) unprocessable("La contraseña debe tener al menos 6 caracteres.", "weak_password")
    if (b.bool("accept_terms") != true) unprocessable("Debes aceptar los términos y condiciones.", "terms_required")
    return authResponse(newUser(name, email, phone, password))
}

internal fun Backend.login(c: Call): JsonObject {
    val u = findByEmail(c.body.need("email"))
    if (u != null && u.password == null) unprocessable("Esta cuenta ingresa con Google.", "use_google")
    if (u == null || u.password != c.body.need("password")) unprocessable("Correo o contraseña incorrectos.", "invalid_credentials")
    return authResponse(u)
}

/** The claims of an unsigned Google ID token "base64url(header).base64url(payload)." (sub, email, name). */
private fun googleClaims(idToken: String): JsonObject = runCatching {
    // Google ID tokens are signed JWTs, but this stub only Base64url-decodes the second
    // dot-separated segment and requires sub and email in it. Any token of that shape is accepted,
    // with no signature, issuer, audience or expiry check.
    Json.parseToJsonElement(Base64.getUrlDecoder().decode(idToken.split('.')[1]).decodeToString()).jsonObject
}.getOrNull()?.takeIf { it.str("sub") != null && it.str("email") != null }
    ?: unprocessable("No pudimos validar tu cuenta de Google.", "invalid_google_token")

/**
 * A known email (or Google account) signs in. A new one first gets needs_profile with its name and
 * email; the call that also brings the phone and accept_terms creates the account.
 */
internal fun Backend.google(c: Call): JsonObject {
    val b = c.body
    val claims = googleClaims(b.need("id_token"))
    val sub = claims.str("sub")!!
    val email = claims.str("email")!!.lowercase()
    users.values.firstOrNull { it.googleSub == sub || it.email == email }?.let { u ->
        u.googleSub = sub
        return authResponse(u)
    }
    val phone = b.str("phone")?.ifBlank { null }
        ?: return obj("needs_profile" to true, "name" to claims.str("name"), "email" to email)
    if (b.bool("accept_terms") != true) unprocessable("Debes aceptar los términos y condiciones.", "terms_required")
    val name = checkName(b.str("name")?.ifBlank { null } ?: claims.str("name") ?: email.substringBefore('@'))
    val u = newUser(name, checkEmail(email), checkPhone(phone), null)
    u.googleSub = sub
    return authResponse(u)
}

internal fun Backend.forgotPassword(c: Call): JsonObject {
    if (!EMAIL.matches(c.body.need("email").trim())) unprocessable("Escribe un correo válido.", "invalid_email")
    return obj("message" to "Si el correo está registrado, te enviamos un enlace para restablecer tu contraseña.")
}

internal fun Backend.logout(c: Call): JsonObject {
    auth(c)
    tokens.remove(c.token)
    return obj("message" to "Cerraste sesión.")
}

/** The three `POST me`: multipart with `avatar` = new photo; remove_avatar=true = no photo; else name/email. */
internal fun Backend.updateMe(c: Call): JsonObject {
    val u = auth(c)
    when {
        c.isMultipart -> {
            u.avatar = c.parts["avatar"]?.takeIf { it.isNotEmpty() } ?: unprocessable("Adjunta una foto.", "photo_required")
            u.avatarVersion++
        }
        c.body.bool("remove_avatar") == true -> u.avatar = null
        else -> {
            c.body.str("name")?.let { u.name = checkName(it) }
            c.body.str("email")?.let { u.email = checkEmail(it, except = u) }
        }
    }
    return userJson(u)
}

internal fun Backend.avatarFile(name: String): Raw {
    val (id, version) = name.removeSuffix(".jpg").split('-').map { it.toLongOrNull() }.let { it.getOrNull(0) to it.getOrNull(1) }
    val u = users[id]?.takeIf { it.avatarVersion.toLong() == version } ?: notFound("Foto no encontrada.")
    return Raw(u.avatar ?: notFound("Foto no encontrada."), "image/jpeg")
}

/** Confirmed by the word ELIMINAR plus the password, or the same Google account when there is no password. */
internal fun Backend.deleteMe(c: Call): JsonObject {
    val u = auth(c)
    val b = c.body
    if (b.str("confirm") != "ELIMINAR") unprocessable("Escribe ELIMINAR para confirmar.", "confirm_required")
    when {
        u.password != null -> if (b.str("password") != u.password) unprocessable("La contraseña no es correcta.", "invalid_password")
        u.googleSub != null -> if (googleClaims(b.str("id_token") ?: unprocessable("Vuelve a elegir tu cuenta de Google.", "google_required")).str("sub") != u.googleSub)
            unprocessable("Esa cuenta de Google no es la de este perfil.", "google_mismatch")
    }
    if (rides.values.any { it.active && (it.passengerId == u.id || it.driverId == driverOf(u)?.id) })
        conflict("Termina o cancela tu viaje antes de eliminar la cuenta.", "ride_active")
    reqs.values.filter { it.passengerId == u.id && it.open }.forEach { it.status = "cancelled" }
    driverOf(u)?.online = false
    tokens.values.removeAll { it == u.id }
    u.email = "eliminado-${u.id}@cuenta.eliminada"
    u.password = null
    u.googleSub = null
    u.phone = null
    u.avatar = null
    u.devices.clear()
    return obj("message" to "Tu cuenta fue eliminada.")
}

internal fun Backend.driverMode(c: Call): JsonObject {
    val u = auth(c)
    u.driverMode = true
    return userJson(u)
}

internal fun Backend.saveAddress(c: Call): JsonObject {
    val u = auth(c)
    val b = c.body
    val a = obj(
        "id" to nextId("address"), "label" to b.need("label").trim(), "type" to b.need("type"),
        "address" to b.need("address"), "lat" to b.needD("lat"), "lng" to b.needD("lng"),
    )
    u.addresses += a
    return a
}

internal fun Backend.deleteAddress(c: Call, id: Long): JsonObject {
    if (!auth(c).addresses.removeIf { it.long("id") == id }) notFound("Dirección no encontrada.")
    return obj("message" to "Dirección eliminada.")
}

/** A push token belongs to one account: registering it moves it here. */
internal fun Backend.device(c: Call, add: Boolean): JsonObject {
    val u = auth(c)
    val token = c.body.need("token")
    users.values.forEach { it.devices.remove(token) }
    if (add) u.devices += token
    return obj("ok" to true)
}

internal fun Backend.supportTicket(c: Call): JsonObject {
    val u = auth(c)
    val b = c.body
    val rideId = b.long("ride_id")?.also { rideFor(u, it) }
    val n = nextId("ticket")
    tickets += obj("id" to n, "user_id" to u.id, "category" to b.need("category"), "subject" to b.need("subject"),
        "description" to b.need("description"), "ride_id" to rideId)
    return obj("message" to "Recibimos tu mensaje (ticket #$n). Te responderemos por correo.")
}

internal fun Backend.panelLink(c: Call): JsonObject {
    val u = auth(c)
    if (u.role != "admin") forbidden("Tu cuenta no tiene acceso al panel.")
    val code = randomHex(12)
    panelCodes[code] = u.id
    return obj("path" to "panel/entrar/$code")
}

/**
 * The admin web panel: a plain page with this server's figures and the pending wallet recharges,
 * each with a form that POSTs to …/recargas/{id}/aprobar or …/rechazar.
 */
internal fun Backend.panelPage(c: Call, rest: String): Raw {
    val parts = rest.split('/')
    val admin = panelCodes[parts[0]]?.let { users[it] }?.takeIf { it.role == "admin" }
    if (admin != null && c.method == "POST" && parts.size == 4 && parts[1] == "recargas")
        reviewRecharge(parts[2].toLongOrNull() ?: notFound("Recarga no encontrada."), approve = parts[3] == "aprobar")
    val pending = drivers.values.flatMap { d -> d.recharges.filter { it.status == "pending" }.map { d to it } }
    val html = if (admin == null) "<h1>Enlace no válido</h1><p>Vuelve a abrir el panel desde la app.</p>" else """
        <h1>Panel de administración</h1><p>Hola, ${admin.name}.</p>
        <ul><li>Usuarios: ${users.size}</li>
        <li>Conductores: ${drivers.size} (${drivers.values.count { it.approved }} aprobados, ${drivers.values.count { it.online }} conectados)</li>
        <li>Solicitudes abiertas: ${reqs.values.count { it.open }}</li>
        <li>Viajes en curso: ${rides.values.count { it.active }} · completados: ${rides.values.count { it.status == "completed" }}</li>
        <li>Tickets de soporte: ${tickets.size}</li></ul>
        <h2>Recargas por revisar (${pending.size})</h2>
    """.trimIndent() + pending.joinToString("") { (d, r) ->
        "<p>#${r.id} · ${userOf(d).name} · ${soles(r.amount)} por ${r.method} · operación ${r.operationCode} " +
            "<form method=\"post\" action=\"/panel/entrar/${parts[0]}/recargas/${r.id}/aprobar\"><button>Aprobar</button></form>" +
            "<form method=\"post\" action=\"/panel/entrar/${parts[0]}/recargas/${r.id}/rechazar\"><button>Rechazar</button></form></p>"
    }
    return Raw("<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>Panel</title></head><body>$html</body></html>".toByteArray(), "text/html; charset=utf-8")
}

/** A PromoRule as the app reads it. */
internal fun promoRule(p: JsonObject) = obj(
    "code" to p.str("code"), "discount_type" to p.str("discount_type"),
    "discount_value" to p.dbl("discount_value"), "max_discount" to p.dbl("max_discount"),
)

/** Same sum as the app's PromoRule.discountFor: percent or fixed, capped, never above the amount. */
internal fun discountFor(p: JsonObject, amount: Double): Double {
    var d = if (p.str("discount_type") == "percent") amount * p.dbl("discount_value")!! / 100 else p.dbl("discount_value")!!
    p.dbl("max_discount")?.let { d = minOf(d, it) }
    return money(minOf(d, amount))
}

internal fun Backend.validatePromo(c: Call): JsonObject {
    auth(c)
    val code = c.body.need("code")
    val p = promo(code) ?: unprocessable("El código «${code.trim()}» no existe o ya venció.", "promo_invalid")
    return obj("code" to p.str("code"), "description" to p.str("description"),
        "discount_amount" to c.body.dbl("amount")?.let { discountFor(p, it) })
}

private fun fold(s: String) = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")

/** Places from data.json whose name or address holds every word of q, nearest first when lat/lng come. */
internal fun Backend.places(c: Call): JsonObject {
    auth(c)
    val words = fold(c.q("q").orEmpty()).split(' ').filter { it.isNotBlank() }
    val lat = c.q("lat")?.toDoubleOrNull()
    val lng = c.q("lng")?.toDoubleOrNull()
    val found = data.objs("places")
        .filter { p -> words.isNotEmpty() && words.all { w -> fold(p.str("name") + " " + p.str("address")).contains(w) } }
        .sortedBy { p -> if (lat != null && lng != null) meters(lat, lng, p.dbl("lat")!!, p.dbl("lng")!!) else 0.0 }
        .take(8)
    return obj("data" to found)
}

/** Online drivers (other than the caller) whose last fresh location is near lat/lng. */
internal fun Backend.nearbyCars(c: Call): JsonObject {
    val u = auth(c)
    val lat = c.q("lat")?.toDoubleOrNull() ?: unprocessable("Falta el dato «lat».")
    val lng = c.q("lng")?.toDoubleOrNull() ?: unprocessable("Falta el dato «lng».")
    val cars = drivers.values.filter { it.online && it.userId != u.id && fresh(it) }
        .filter { meters(lat, lng, it.loc!!.lat, it.loc!!.lng) <= rule("nearby_cars_km") * 1000 }
        .map { d ->
            val l = d.loc!!
            obj("key" to "d${d.id}", "lat" to l.lat, "lng" to l.lng, "heading" to l.heading,
                "category" to category(d.vehicle.categoryId)?.str("code"))
        }
    return obj("data" to cars)
}

/** The driver's last location is recent enough to count. */
internal fun Backend.fresh(d: Driver): Boolean =
    d.loc?.let { now().epochSecond - it.at.epochSecond <= rule("location_stale_s") } == true
