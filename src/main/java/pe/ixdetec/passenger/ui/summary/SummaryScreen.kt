/*
 * Shows the summary of one ride once it has ended. A SummaryViewModel, keyed by ride id, supplies
 * state that the screen collects in a lifecycle-aware way. Until the ride loads, the screen shows
 * a loading box; after that it shows cards for the price, route, driver, delivery proof and
 * rating. User actions go back to the view model through load, onStars, onComment, rate
 * and report. Sharing turns the RideDto into plain text with the private receipt extension and
 * hands it to the system chooser. Whether the report dialog is open is held here in composition,
 * not in the view model.
 */
package pe.ixdetec.passenger.ui.summary

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.components.SoftButton
import pe.ixdetec.core.ui.components.StarRatingInput
import pe.ixdetec.core.ui.components.StatusPill
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.dateTimeLabel
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.paymentLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.DeliveryPhoto
import pe.ixdetec.passenger.ui.common.ParcelLine
import pe.ixdetec.passenger.ui.common.appContainer

@Composable
fun SummaryScreen(rideId: Long, onClose: () -> Unit) {
    val container = appContainer()
    // The key contains the ride id, so each ride gets its own view model in the same
    // ViewModelStore. The factory lambda only runs when no view model exists for the key, so a
    // fixed key would reuse the first ride's instance for later rides.
    val vm: SummaryViewModel = viewModel(key = "summary-$rideId") { SummaryViewModel(container, rideId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // This uses remember rather than rememberSaveable, so an open report dialog closes again after
    // a configuration change.
    var showReport by remember { mutableStateOf(false) }

    PinnedStatusBar {
    Column(
        Modifier.fillMaxSize().background(LocalBrand.current.canvas).navigationBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        // The ride is null until loading finishes. The header reads it with safe calls, so the
        // title falls back to the trip wording and the subtitle appears only when the status is
        // exactly "completed".
        val ride = state.ride
        ScreenHeader(
            title = if (ride?.isParcel == true) "Resumen del envío" else "Resumen del viaje",
            onBack = onClose,
            subtitle = if (ride?.status == "completed") "¡Llegaste! Así quedó tu viaje" else null,
            scene = Scene.RECEIPT,
        )
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (ride == null) {
                LoadingBox()
                // While there is no ride, the loading box and the error banner render together.
                // The retry callback is remembered per view model, so its identity stays stable
                // across recompositions.
                ErrorBanner(state.error, onRetry = remember(vm) { { vm.load() } })
            } else {
                RumboCard {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            StatusPill(ride.status, ride.statusLabel)
                            Spacer(Modifier.weight(1f))
                            // The timestamp falls back in order: completion, then cancellation,
                            // then assignment. A cancelled ride with no completedAt shows its
                            // cancelledAt.
                            Text(
                                dateTimeLabel(ride.timeline.completedAt ?: ride.timeline.cancelledAt
                                    ?: ride.timeline.assignedAt),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        Text(soles(ride.amountToPay), style = MaterialTheme.typography.headlineLarge)
                        // With a discount, this line spells out the breakdown above the headline
                        // amount. For example, with an agreed fare of 20 and a discount of 5 it
                        // reads "Precio acordado S/ 20 − promoción S/ 5", using the soles
                        // formatting.
                        if (ride.discountAmount > 0) {
                            Text(
                                "Precio acordado ${soles(ride.agreedFare)} − promoción ${soles(ride.discountAmount)}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // When the discount line is shown, it already says "Precio acordado", so
                        // the prefix is dropped here. The payment suffix appears only if a payment
                        // object exists, and any status other than "confirmed" reads as pending.
                        // For example, with no discount and a confirmed payment the line reads
                        // "Precio acordado · <method> · pago confirmado".
                        Text(
                            "${if (ride.discountAmount > 0) "" else "Precio acordado · "}${paymentLabel(ride.paymentMethod)}" +
                                (ride.payment?.let {
                                    if (it.status == "confirmed") " · pago confirmado" else " · pago pendiente de confirmar"
                                } ?: ""),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        ride.parcel?.let {
                            HorizontalDivider()
                            ParcelLine(it)
                        }
                        HorizontalDivider()
                        RouteSummary(
                            ride.origin.address,
                            ride.destination.address,
                            stops = ride.stops.map { it.address },
                        )
                        Text(distanceLabel(ride.distanceM), style = MaterialTheme.typography.labelMedium)
                        HorizontalDivider()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            UserAvatar(ride.driver.name, ride.driver.photoUrl, 40.dp)
                            // The padding on an empty Spacer gives it a 12dp square, which acts as
                            // the gap between the avatar and the name.
                            Spacer(Modifier.padding(6.dp))
                            Column {
                                Text(ride.driver.name, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    "${ride.vehicle.brand} ${ride.vehicle.model} · ${ride.vehicle.plate}",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }

                // The delivery proof card depends only on the parcel's hasDeliveryPhoto flag, not
                // on the ride status.
                if (ride.parcel?.hasDeliveryPhoto == true) {
                    RumboCard {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                "Entregada ${dateTimeLabel(ride.parcel?.deliveredAt)}",
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                "Quien recibe dio el código de entrega y el conductor tomó esta foto.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // DeliveryPhoto receives the ride id, not a photo URL.
                            DeliveryPhoto(ride.id)
                        }
                    }
                }

                // The rating card appears only for completed rides, so cancelled rides can't be
                // rated here.
                if (ride.status == "completed") {
                    RumboCard {
                        Column(
                            Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // Once a rating has been sent, the heading switches to "Tu
                            // calificación" and the card becomes read-only.
                            Text(
                                when {
                                    state.rated -> "Tu calificación"
                                    ride.isParcel -> "¿Cómo estuvo el envío?"
                                    else -> "¿Cómo estuvo tu viaje?"
                                },
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.Bold,
                            )
                            Spacer(Modifier.height(8.dp))
                            StarRatingInput(
                                value = state.stars,
                                onValueChange = remember(vm) { { v -> if (!state.rated) vm.onStars(v) } },
                            )
                            if (!state.rated) {
                                RumboTextField(
                                    value = state.comment,
                                    onValueChange = vm::onComment,
                                    label = { Text("Comentario (opcional)") },
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                                    maxLines = 3,
                                )
                                // The button stays disabled until at least one star is chosen, and
                                // it shows progress while the view model reports sending.
                                PrimaryButton(
                                    "Enviar calificación",
                                    onClick = vm::rate,
                                    enabled = state.stars > 0,
                                    loading = state.sending,
                                )
                            }
                        }
                    }
                }

                // Informational messages from the view model show in the primary color, above the
                // error banner.
                state.info?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                ErrorBanner(state.error)
                PrimaryButton("Listo", onClick = onClose)
                SoftButton(
                    "Compartir recibo",
                    onClick = remember(context, ride) {
                        {
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, ride.receipt())
                                    },
                                    "Comprobante del viaje",
                                ),
                            )
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    containerColor = MaterialTheme.colorScheme.surface,
                )
                // Tapping only opens the dialog below; nothing is sent until the dialog's confirm
                // button is pressed.
                TextButton(onClick = { showReport = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text("Reportar un problema")
                }
            }
        }
    }
    }

    if (showReport) {
        // The text is remembered inside the if block, so it is discarded when the dialog closes
        // and each opening starts empty.
        var text by remember { mutableStateOf("") }
        // Input is cut to 1000 characters. Sending needs at least 10 characters after trimming: "
        // hola   " trims to 4 characters, so Enviar stays disabled. Confirming closes the dialog
        // first and then passes the trimmed text to report.
        AlertDialog(
            onDismissRequest = { showReport = false },
            title = { Text("Reportar un problema") },
            text = {
                RumboTextField(
                    value = text,
                    onValueChange = { text = it.take(1000) },
                    label = { Text("Describe qué pasó (mínimo 10 caracteres)") },
                    minLines = 3,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showReport = false
                        vm.report(text.trim())
                    },
                    enabled = text.trim().length >= 10,
                ) { Text("Enviar") }
            },
            dismissButton = { TextButton(onClick = { showReport = false }) { Text("Cancelar") } },
        )
    }
}

/**
 * Builds the shareable receipt one line at a time. The parcel line appears only for rides that
 * carry a parcel, and the recipient suffix appears only when recipientName is non-null. Unlike the
 * card's timestamp, the date falls back from completion straight to assignment and never uses the
 * cancellation time.
 */
private fun RideDto.receipt(): String = buildString {
    appendLine("Vía Ciudad · Comprobante de ${if (isParcel) "envío" else "viaje"} #$id")
    parcel?.let { p -> appendLine("Encomienda: ${p.description}${p.recipientName?.let { " · para $it" } ?: ""}") }
    appendLine("Fecha: ${dateTimeLabel(timeline.completedAt ?: timeline.assignedAt)}")
    appendLine("Desde: ${origin.address}")
    appendLine("Hasta: ${destination.address}")
    appendLine("Conductor: ${driver.name} · ${vehicle.plate}")
    // The agreed fare is always listed. Without a discount it is the only amount line, since
    // "Total pagado" is written only when discountAmount is positive.
    appendLine("Monto acordado: ${soles(agreedFare)} (${paymentLabel(paymentMethod)})")
    if (discountAmount > 0) {
        appendLine("Descuento por promoción: −${soles(discountAmount)}")
        appendLine("Total pagado: ${soles(amountToPay)}")
    }
    // This uses append rather than appendLine, so the shared text ends without a trailing newline.
    append("Documento informativo; no reemplaza un comprobante de pago electrónico.")
}
