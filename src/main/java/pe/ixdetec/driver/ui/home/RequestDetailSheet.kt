/*
 * Shows one ride request in a bottom sheet, with its map, passenger, fare, parcel details and
 * route. From the sheet the driver can accept at the offered fare, raise the fare by a quick step,
 * type any amount, withdraw a pending offer, or recharge when canWork is false. Every offer passes
 * through the local offer lambda, which checks PaymentPrefs for the request's payment method. If
 * that method is not yet accepted, the price is held in state and a consent dialog stores the
 * preference before calling onOffer. busy, error and info come from the caller, and the sheet only
 * reports the driver's choices through callbacks.
 */
package pe.ixdetec.driver.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.android.gms.maps.model.LatLng
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RatingLabel
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.SoftButton
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.ui.map.RouteMap
import pe.ixdetec.core.ui.components.PrivatePhoto
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.durationLabel
import pe.ixdetec.core.util.paymentLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.driver.PaymentPrefs
import pe.ixdetec.driver.driverContainer
import pe.ixdetec.driver.ui.ride.ParcelRequestLine
import java.util.Locale

/**
 * Amounts in soles added to the passenger's offered fare, used by the sheet's chips and by
 * CounterOfferDialog. Labels use toInt, so a value such as 1.5 would show "+1" while still adding
 * 1.5.
 */
private val QUICK_RAISES = listOf(1.0, 2.0, 3.0, 5.0)

/**
 * Ficha de una solicitud de viaje: ruta, pasajero y tarifa. Desde acá se
 * acepta, se contraoferta o se retira la oferta; sin saldo en la cartera solo
 * se ofrece recargar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RequestDetailSheet(
    req: RideRequestDto,
    busy: Boolean,
    canWork: Boolean,
    error: String?,
    info: String?,
    paymentPrefs: PaymentPrefs,
    onOffer: (Double?) -> Unit,
    onWithdraw: (Long) -> Unit,
    onRecharge: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The first offer in req.offers whose status is "pending" is taken as the current one. When it
    // exists, the action area shows withdraw instead of accept and raise.
    val myOffer = req.offers.firstOrNull { it.status == "pending" }
    var showCustom by remember { mutableStateOf(false) }
    // Método a confirmar antes de aceptar el viaje: monto a ofertar (null =
    // aceptar tal como está) y si tras confirmar se debe llamar a onOffer(null).
    var pendingPayment by remember { mutableStateOf<Double?>(null) }
    // pendingPayment alone cannot tell "accept as is" apart from "no dialog", because both are
    // null. For example, offer(null) leaves pendingPayment null but sets this flag to true, so the
    // dialog still opens. offer(12.0) sets 12.0 and false.
    var pendingPaymentAccept by remember { mutableStateOf(false) }
    // Si el conductor aún no acepta el medio de pago de la solicitud, se le
    // pregunta antes de enviar la oferta.
    val offer: (Double?) -> Unit = { price ->
        if (paymentPrefs.isAccepted(req.paymentMethod)) onOffer(price)
        else {
            pendingPayment = price
            pendingPaymentAccept = price == null
        }
    }

    // Dismissing only calls onDismiss; the caller decides whether the sheet stays composed.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .navigationBarsPadding()
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Solicitud de viaje", style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            // Height is fixed at 220 dp and the map is clipped to the theme's large shape.
            RouteMap(
                origin = LatLng(req.origin.lat, req.origin.lng),
                destination = LatLng(req.destination.lat, req.destination.lng),
                polyline = req.routePolyline,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(220.dp)
                    .clip(MaterialTheme.shapes.large),
            )
            // Pasajero: foto + nombre + calificación · tarifa ofrecida + medio de pago.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val passenger = req.passenger
                // With no passenger, "Pasajero" is used for both the avatar and the name, and the
                // rating line is left out.
                UserAvatar(passenger?.name ?: "Pasajero", passenger?.avatarUrl, size = 44.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        passenger?.name ?: "Pasajero",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    )
                    // The rating shows only when both passenger and rating are non-null;
                    // ridesCount is passed through even if null.
                    passenger?.rating?.let { RatingLabel(it, passenger?.ridesCount) }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        soles(req.offeredFare), style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.ExtraBold,
                    )
                    PaymentTag(req.paymentMethod)
                }
            }
            // Distancia al pasajero (si se conoce) + recorrido del viaje.
            Text(
                listOfNotNull(
                    req.distanceToPickupM?.let { "Recojo a ${distanceLabel(it)}" },
                    "Viaje ${distanceLabel(req.distanceM)} · ${durationLabel(req.durationS)}",
                ).joinToString(" · "),
                style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary,
            )
            // Datos del envío (solo encomiendas) y, si la hay, la foto del paquete.
            val parcel = req.parcel
            // Only requests with a parcel show this block, and the photo loader is built only when
            // hasItemPhoto is true.
            if (parcel != null) {
                ParcelRequestLine(parcel)
                if (parcel.hasItemPhoto) {
                    // The container is read during composition. The loader lambda captures the API
                    // and req.id, and PrivatePhoto receives req.id as its key.
                    val api = driverContainer().api
                    PrivatePhoto(
                        key = req.id,
                        load = { api.driverParcelPhoto(req.id) },
                        contentDescription = "Foto de la encomienda",
                        failedText = "No se pudo cargar la foto de la encomienda.",
                    )
                }
            }
            // Only the stop addresses are passed, in the order they appear in req.stops.
            RouteSummary(
                originAddress = req.origin.address, destinationAddress = req.destination.address,
                stops = req.stops.map { it.address },
            )
            req.comment?.let {
                Text(
                    "“$it”", style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Error and info text sit directly above the action buttons, so feedback appears next
            // to the controls that caused it.
            ErrorBanner(error)
            info?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary) }

            when {
                // Branch order matters here. A pending offer wins over the wallet check, so a
                // driver without balance can still withdraw. canWork only gates the accept and
                // raise controls.
                myOffer != null -> {
                    Text(
                        "Ofertaste ${soles(myOffer.price)} · esperando al pasajero",
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    )
                    SoftButton(
                        "Retirar oferta", { onWithdraw(myOffer.id) },
                        modifier = Modifier.fillMaxWidth(), enabled = !busy,
                    )
                }
                !canWork -> {
                    Text(
                        "Recarga tu cartera para aceptar viajes. La comisión se descuenta de tu saldo al terminar cada viaje.",
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error,
                    )
                    // Unlike the other actions, the recharge button is not tied to busy.
                    PrimaryButton("Recargar saldo", onRecharge)
                }
                else -> {
                    // offer(null) means accepting req.offeredFare unchanged. It goes through the
                    // same payment-method check as a raised offer.
                    PrimaryButton("Aceptar por ${soles(req.offeredFare)}", { offer(null) }, loading = busy)
                    Text(
                        "Ofrece tu tarifa",
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Subidas rápidas + "Otro" (escribir cualquier monto) en una sola
                    // fila deslizable.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each chip sends its offer immediately, with no dialog. For example, a
                        // fare of 10.0 and the +3 chip call offer(13.0).
                        items(QUICK_RAISES) { raise ->
                            BrandChip(label = "+${raise.toInt()}", selected = false, onClick = { offer(req.offeredFare + raise) }, enabled = !busy)
                        }
                        item {
                            // This chip only sets showCustom; the dialog is composed after the
                            // sheet, outside it.
                            BrandChip(label = "Otro", selected = false, onClick = { showCustom = true }, enabled = !busy, leadingIcon = Icons.Outlined.Edit)
                        }
                    }
                }
            }
            // Close stays enabled even while busy.
            SoftButton("Cerrar", onDismiss, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(8.dp))
        }
    }

    // showCustom is cleared before offer runs, so if consent is needed the payment dialog takes
    // its place instead of stacking over it.
    if (showCustom) {
        CounterOfferDialog(
            req = req,
            onDismiss = { showCustom = false },
            onSend = { price ->
                showCustom = false
                offer(price)
            },
        )
    }

    // The value is read once for the visibility check only. The confirm handler reads
    // pendingPayment again at click time.
    val payment = pendingPayment
    // Consentimiento por método de pago: el conductor confirma que cobrará por
    // esa vía antes de ofertar. Aceptar registra el método y envía la oferta
    // pendiente.
    if (payment != null || pendingPaymentAccept) {
        val method = paymentLabel(req.paymentMethod)
        // Confirming first marks the method as accepted, so later offers with it skip this dialog.
        // It then copies the price, clears both fields and calls onOffer with that price, which is
        // null when accepting as is. Dismissing or cancelling clears both fields and sends
        // nothing.
        AlertDialog(
            onDismissRequest = { pendingPayment = null; pendingPaymentAccept = false },
            confirmButton = {
                TextButton(onClick = {
                    paymentPrefs.set(req.paymentMethod, true)
                    val price = pendingPayment
                    pendingPayment = null
                    pendingPaymentAccept = false
                    onOffer(price)
                }) { Text("Aceptar") }
            },
            dismissButton = {
                TextButton(onClick = { pendingPayment = null; pendingPaymentAccept = false }) { Text("Cancelar") }
            },
            title = { Text("¿Aceptas pagos por el viaje mediante $method?") },
            text = {
                Text("El pasajero te pagará con $method al terminar el viaje. Verifica el pago en tu app antes de confirmarlo.")
            },
        )
    }
}

/**
 * Lets the driver type or pick a counter-offer amount and passes a positive parsed value to
 * onSend. Closing through onDismiss sends nothing.
 */
@Composable
fun CounterOfferDialog(
    req: RideRequestDto,
    onDismiss: () -> Unit,
    onSend: (Double) -> Unit,
) {
    // The starting text is offeredFare + 2, formatted with Locale.US so the separator is always a
    // dot; a fare of 8.5 gives "10.50". remember has no key, so the typed text survives if req
    // changes while the dialog is open.
    var text by remember { mutableStateOf(String.format(Locale.US, "%.2f", req.offeredFare + 2)) }
    // A comma is accepted as the decimal separator, so "12,5" parses to 12.5. Text such as "1.2.3"
    // or "" gives null, which disables sending; the > 0 check also blocks "0.00".
    val parsed = text.replace(',', '.').toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { parsed?.let(onSend) }, enabled = parsed != null && parsed > 0) { Text("Enviar oferta") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } },
        title = { Text("Tu oferta") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("El pasajero ofrece ${soles(req.offeredFare)} (referencia ${soles(req.referenceFare)}).")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Here the chips only replace the text with offeredFare + raise; nothing is
                    // sent until the confirm button is pressed.
                    QUICK_RAISES.forEach { raise ->
                        BrandChip(label = "+${raise.toInt()}", selected = false, onClick = { text = String.format(Locale.US, "%.2f", req.offeredFare + raise) })
                    }
                }
                // The filter keeps only digits, dots and commas and cuts the text to 7 characters.
                // Pasted "S/ 25.00" becomes "25.00", and the longest two-decimal amount that fits
                // is 9999.99.
                RumboTextField(
                    value = text,
                    onValueChange = { text = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(7) },
                    label = { Text("Monto (S/)") },
                    leadingIcon = { Icon(Icons.Outlined.Payments, contentDescription = null) },
                    singleLine = true,
                )
            }
        },
    )
}
