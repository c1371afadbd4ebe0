/*
 * Turns raw values such as amounts, counts, distances, durations, ISO timestamps and payment or
 * parcel codes into Spanish display text. Timestamp functions parse offset ISO strings, move them
 * to Lima time and share hour12 for the clock part. Parse failures are caught by runCatching and
 * fall back to an empty string, the input itself or zero. Figures that need a dot separator use
 * Locale.US, while dates and percentages use the es-PE locale held in the shared constants.
 */
package pe.ixdetec.core.util

import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private val esPe = Locale.forLanguageTag("es-PE")
/**
 * All clock labels are shown in this zone whatever the device zone is.
 */
private val lima = ZoneId.of("America/Lima")

/** Tamaños de paquete que se ofrecen, por código. */
val parcelSizes = listOf("small", "medium", "large")

/** Monto en soles: "S/ 4.50". */
fun soles(amount: Double): String = "S/\u00A0%.2f".format(Locale.US, amount)

/** "1 asiento" / "2 asientos". */
fun seatsLabel(seats: Int): String = if (seats == 1) "1 asiento" else "$seats asientos"

/**
 * Modalidad del viaje: "Privado" o "Compartido · 2 asientos". Si vienen etiquetas de
 * asientos, se listan en vez del conteo.
 */
fun tripTypeLabel(isShared: Boolean, seats: Int, seatLabels: List<String> = emptyList()): String =
    when {
        !isShared -> "Privado"
        // A private trip ignores both seats and labels, and labels take priority over the count:
        // shared with ["A1", "B2"] gives "Compartido · A1, B2".
        seatLabels.isNotEmpty() -> "Compartido · ${seatLabels.joinToString(", ")}"
        else -> "Compartido · ${seatsLabel(seats)}"
    }

/** Tasa de comisión en porcentaje: 0.15 → "15 %", 0.125 → "12,5 %" (es-PE, coma). */
fun percentLabel(rate: Double): String {
    // Scales to hundredths of a percent and rounds, so 0.15 becomes 1500 and 0.125 becomes 1250.
    val hundredths = (rate * 10_000.0).roundToInt()
    // A multiple of 100 prints as a whole number (1500 gives "15"). Otherwise it is formatted with
    // two decimals in es-PE, then trailing zeros and a dangling comma are trimmed, so 1250 keeps
    // one decimal.
    val text = if (hundredths % 100 == 0) "${hundredths / 100}"
    else "%.2f".format(esPe, hundredths / 100.0).trimEnd('0').trimEnd(',')
    return "$text %"
}

/** "2026-07-09" → "9 de julio" */
fun dayMonthLabel(isoDate: String): String = runCatching {
    // An unparseable date returns the input unchanged, not an empty string.
    LocalDate.parse(isoDate).format(DateTimeFormatter.ofPattern("d 'de' MMMM", esPe))
}.getOrDefault(isoDate)

/** "1 viaje" / "2 viajes". */
fun tripsLabel(count: Int): String =
    if (count == 1) "1 viaje" else "$count viajes"

/** Distancia: "350 m" / "1.6 km". */
fun distanceLabel(meters: Int): String =
    if (meters < 1000) "$meters m" else "%.1f km".format(Locale.US, meters / 1000.0)

/** Tiempo de viaje: "8 min" / "1 h 15 min". */
fun durationLabel(seconds: Int): String {
    // Rounds to the nearest minute, with a floor of 1: 29 s gives 1, and 4500 s gives 75.
    val minutes = (seconds / 60.0).roundToInt().coerceAtLeast(1)
    // From 60 minutes on, the remainder is always printed: 75 gives "1 h 15 min" and 3600 s gives
    // "1 h 0 min".
    val text = if (minutes < 60) "$minutes" else "${minutes / 60} h ${minutes % 60}"
    return "$text min"
}

fun hour12(t: LocalTime): String {
    // Hours 0 and 12 both map to 12, so 00:05 gives "12:05 AM" and 13:40 gives "1:40 PM".
    val h = if (t.hour % 12 == 0) 12 else t.hour % 12
    return "%d:%02d %s".format(h, t.minute, if (t.hour < 12) "AM" else "PM")
}

/** Fecha+hora corta: "9 jul, 7:35 PM". Vacío si viene mal. */
fun dateTimeLabel(iso: String?): String = runCatching {
    // The string's own offset only fixes the instant. A null or malformed value throws inside
    // runCatching and yields "".
    val t = OffsetDateTime.parse(iso).atZoneSameInstant(lima)
    val date = t.format(DateTimeFormatter.ofPattern("d MMM", esPe))
    "$date, ${hour12(t.toLocalTime())}"
}.getOrDefault("")

/** "vie 10 jul · 3:00 PM" — fecha+hora para los viajes programados. Vacío si viene mal. */
fun departureLabel(iso: String?): String = runCatching {
    val t = OffsetDateTime.parse(iso).atZoneSameInstant(lima)
    // EEE adds the abbreviated weekday in es-PE before the day and month.
    val date = t.format(DateTimeFormatter.ofPattern("EEE d MMM", esPe))
    "$date \u00B7 ${hour12(t.toLocalTime())}"
}.getOrDefault("")

/** Fecha+hora en hora local de Lima → ISO con desfase. */
fun limaIso(date: LocalDate, time: LocalTime): String =
    ZonedDateTime.of(date, time, lima).toOffsetDateTime().toString()

/** "3:00 PM" en hora Lima a partir de un instante ISO. Vacío si viene mal. */
fun timeLabel(iso: String?): String = runCatching {
    val t = OffsetDateTime.parse(iso).atZoneSameInstant(lima).toLocalTime()
    hour12(t)
}.getOrDefault("")

/** Segundos que faltan desde ahora hasta un instante ISO (negativo si ya pasó). */
fun secondsUntil(iso: String): Long = runCatching {
    // The result is positive for future instants. Unparseable input returns 0, which reads the
    // same as "right now".
    Duration.between(OffsetDateTime.now(), OffsetDateTime.parse(iso)).seconds
}.getOrDefault(0L)

/** Método de pago en español. */
fun paymentLabel(method: String): String = when (method) {
    "cash" -> "Efectivo"
    "yape" -> "Yape"
    "plin" -> "Plin"
    else -> method
}

/** Etiqueta legible del tamaño del paquete. */
fun parcelSizeLabel(size: String): String = when (size) {
    "small" -> "Pequeño"
    "medium" -> "Mediano"
    "large" -> "Grande"
    "cargo" -> "Carga"
    else -> size
}

/** Ejemplos concretos de cada tamaño. */
fun parcelSizeHint(size: String): String = when (size) {
    "small" -> "Sobre, documentos o una caja chica"
    "medium" -> "Una mochila o una caja mediana"
    "large" -> "Maleta, saco o caja grande"
    "cargo" -> "Mercadería, muebles o varios bultos: va en camioneta o furgón"
    else -> ""
}

/** A quién se cobra el envío. */
fun parcelPayerLabel(payer: String): String =
    if (payer == "recipient") "Cobras a quien recibe" else "Cobras a quien envía"

/** Iniciales de hasta dos letras para el avatar, quitando lo que venga entre corchetes. */
fun initials(name: String): String =
    name.replace(Regex("\\[.*?]"), "")
        .trim()
        .split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
