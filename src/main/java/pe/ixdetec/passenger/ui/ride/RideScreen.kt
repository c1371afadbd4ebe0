/*
 * Renders the passenger's active trip as a full-screen map with a bottom sheet for progress,
 * driver and vehicle, actions, parcel details, fare and cancellation. A RideViewModel keyed by the
 * ride id exposes one state flow, and its ride, error, reasons and cancelling fields drive every
 * part of the screen. The composable only reads that state and calls back into the view model to
 * cancel or refresh. A status change to completed or cancelled is reported once through
 * onFinished, and chat and close are handed to the caller. Private helpers build the progress
 * headline, the text shared through the system chooser and the action buttons.
 */
package pe.ixdetec.passenger.ui.ride

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.model.LatLng
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.ui.chat.ChatIconWithBadge
import pe.ixdetec.core.ui.chat.NewMessageBanner
import pe.ixdetec.core.ui.chat.TrackChatPresence
import pe.ixdetec.core.ui.chat.firstNameOf
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.RatingLabel
import pe.ixdetec.core.ui.components.RideProgress
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.ui.map.RouteMap
import pe.ixdetec.core.ui.map.rememberSheetInset
import pe.ixdetec.core.ui.map.sheetPadding
import pe.ixdetec.core.ui.map.trackSheet
import pe.ixdetec.core.util.departureLabel
import pe.ixdetec.core.util.paymentLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.core.util.tripTypeLabel
import pe.ixdetec.passenger.ui.common.DeliveryCodeCard
import pe.ixdetec.passenger.ui.common.ParcelLine
import pe.ixdetec.passenger.ui.common.appContainer
import pe.ixdetec.passenger.ui.common.shareDeliveryCode

/** Pasajero en viaje — mapa a pantalla completa + sheet de progreso/acciones. */
@Composable
fun RideScreen(
    rideId: Long,
    onChat: () -> Unit,
    onFinished: (completed: Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val container = appContainer()
    // Keying the view model by "ride-$rideId" gives each ride its own instance, so opening ride 42
    // and then ride 43 builds a fresh RideViewModel instead of reusing the state loaded for 42.
    val vm: RideViewModel = viewModel(key = "ride-$rideId") { RideViewModel(container, rideId) }
    // Lifecycle-aware collection stops reading the flow while the screen is not at least started;
    // each recomposition reads ride, error, reasons and cancelling from this one snapshot.
    val state by vm.state.collectAsStateWithLifecycle()
    // Dialog visibility is local UI state held with remember, kept apart from the view model
    // state.
    var showCancel by remember { mutableStateOf(false) }
    var showSafety by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // The effect is keyed on the status string, so it reruns only when the status changes and
    // onFinished fires once per transition rather than on every recomposition; any other status,
    // or a null ride, does nothing.
    LaunchedEffect(state.ride?.status) {
        when (state.ride?.status) {
            "completed" -> onFinished(true)
            "cancelled" -> onFinished(false)
            else -> Unit
        }
    }

    // Copying the state's ride into a local val lets the null check in the sheet smart-cast it, so
    // later code uses ride without safe calls.
    val ride = state.ride
    // This is null when either the ride or its driver location is missing, and the same value
    // places the driver marker and decides whether the "no location yet" notice is shown.
    val driver = ride?.driverLocation?.let { LatLng(it.lat, it.lng) }
    // Durante la recogida hacia el pickup no mostramos el destino en el mapa.
    val beforePickup = ride?.status in setOf("driver_assigned", "driver_en_route", "driver_arrived")
    // The same inset object goes to trackSheet on the bottom sheet and to sheetPadding for the
    // map's content padding, which ties the two together.
    val sheetInset = rememberSheetInset()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Before pickup the destination and the route polyline are both hidden, leaving origin,
        // stops and driver. With a null ride, beforePickup is false because null is not in the
        // status set, and the ride == null check still keeps the destination null.
        RouteMap(
            origin = ride?.let { LatLng(it.origin.lat, it.origin.lng) },
            destination = if (ride == null || beforePickup) {
                null
            } else {
                // Here ride is smart-cast to non-null because the branch above handles the null
                // case.
                LatLng(ride.destination.lat, ride.destination.lng)
            },
            modifier = Modifier.fillMaxSize(),
            polyline = if (beforePickup) null else ride?.routePolyline,
            driver = driver,
            contentPadding = sheetInset.sheetPadding(top = 60.dp, fallback = 360.dp),
            stops = (ride?.stops ?: emptyList()).map { LatLng(it.lat, it.lng) },
        )

        // Botón de seguridad (flotante, esquina superior derecha)
        Surface(
            onClick = { showSafety = true },
            modifier = Modifier
                .statusBarsPadding()
                .padding(16.dp)
                .align(Alignment.TopEnd),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp,
        ) {
            Text(
                "Seguridad",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                fontWeight = FontWeight.Bold,
            )
        }

        // Aviso de mensaje nuevo mientras el viaje está activo.
        if (ride != null && ride.isActive) {
            // While the ride is active, TrackChatPresence receives the view model's refreshNow as
            // its callback, and the banner reads the unread count and preview from the same ride
            // snapshot.
            TrackChatPresence(rideId, vm::refreshNow)
            NewMessageBanner(
                unreadMessages = ride.unreadMessages,
                lastUnread = ride.lastUnreadMessage,
                senderName = firstNameOf(ride.driver.name, "tu conductor"),
                onOpenChat = onChat,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(start = 16.dp, end = 16.dp, top = 76.dp),
            )
        }

        // The sheet is the last child of the Box, so it is drawn over the map and the floating
        // button, pinned to the bottom edge.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .trackSheet(sheetInset),
            shape = MaterialTheme.shapes.extraLarge,
            shadowElevation = 16.dp,
        ) {
            Column(
                Modifier.navigationBarsPadding().padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Until the ride loads, only a progress bar and any error are shown. return@Column
                // leaves just this lambda, so the dialogs after the Box still compose.
                if (ride == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    ErrorBanner(state.error, Modifier.padding(top = 12.dp))
                    return@Column
                }

                // Reservations and parcels get an explicit close action, so the passenger can
                // leave without waiting for a terminal status.
                if (ride.isReservation || ride.isParcel) {
                    TextButton(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text("Cerrar") }
                }

                // statusHeadline chooses parcel or passenger wording; vehicleCode is null when
                // the vehicle has no category.
                RideProgress(
                    status = ride.status,
                    headline = statusHeadline(ride),
                    isParcel = ride.isParcel,
                    vehicleCode = ride.vehicle.category?.code,
                )
                Spacer(Modifier.height(6.dp))
                // Reserva: ciudades y hora de salida.
                ride.scheduledAt?.let { sched ->
                    Text(
                        "${ride.originCityName ?: ""} → ${ride.destinationCityName ?: ""} · sale ${departureLabel(sched)}",
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // The notice appears only for an active ride without a driver position; a finished
                // ride never shows it.
                if (driver == null && ride.isActive) {
                    Text(
                        "Aún no recibimos la ubicación del conductor.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Spacer(Modifier.height(14.dp))
                // Conductor + vehículo + acciones
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    UserAvatar(name = ride.driver.name, url = ride.driver.photoUrl, size = 52.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(ride.driver.name, style = MaterialTheme.typography.titleMedium)
                        RatingLabel(rating = ride.driver.rating, ridesCount = ride.driver.ridesCount)
                        Text(
                            "${ride.vehicle.brand} ${ride.vehicle.model} · ${ride.vehicle.color}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The plate is drawn in a bordered box at the end of the row, next to the
                    // weighted driver column.
                    Surface(
                        color = MaterialTheme.colorScheme.surface,
                        shape = MaterialTheme.shapes.small,
                        border = BorderStroke(2.dp, MaterialTheme.colorScheme.onSurface),
                    ) {
                        Text(
                            ride.vehicle.plate,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }
                Spacer(Modifier.height(14.dp))
                // The three buttons share the width equally. Call is disabled when
                // counterpartPhone is null, Chat when the ride is no longer active, and Share is
                // always enabled.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Llamada directa (ACTION_DIAL; no requiere permiso CALL_PHONE).
                    ActionButton(
                        icon = Icons.Outlined.Call,
                        label = "Llamar",
                        modifier = Modifier.weight(1f),
                        enabled = ride.counterpartPhone != null,
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${ride.counterpartPhone}")))
                        },
                    )
                    ActionButton(
                        icon = Icons.AutoMirrored.Outlined.Chat,
                        label = "Chat",
                        modifier = Modifier.weight(1f),
                        enabled = ride.isActive,
                        unread = ride.unreadMessages,
                        onClick = onChat,
                    )
                    // Parcels share their delivery code through shareDeliveryCode, while other
                    // rides share a plain-text summary.
                    ActionButton(
                        icon = Icons.Outlined.Share,
                        label = "Compartir",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            // Encomienda: se comparte el código de entrega.
                            if (ride.parcel != null) {
                                shareDeliveryCode(context, ride.parcel)
                            } else {
                                // The ACTION_SEND intent carries a text/plain summary in
                                // EXTRA_TEXT, and wrapping it with createChooser makes the system
                                // show the app picker every time.
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, shareText(ride))
                                }
                                context.startActivity(Intent.createChooser(send, "Compartir viaje"))
                            }
                        },
                    )
                }

                // Encomienda: información + código de entrega.
                val parcel = ride.parcel
                // Parcel details always appear for a parcel, but the delivery code card is shown
                // only while the ride is active, so a completed delivery no longer displays its
                // code.
                if (parcel != null) {
                    Spacer(Modifier.height(14.dp))
                    ParcelLine(parcel)
                    // Código de entrega solo mientras el envío está activo.
                    if (ride.isActive) {
                        Spacer(Modifier.height(10.dp))
                        DeliveryCodeCard(parcel)
                    }
                }

                Spacer(Modifier.height(14.dp))
                RouteSummary(
                    originAddress = ride.origin.address,
                    destinationAddress = ride.destination.address,
                    stops = ride.stops.map { it.address },
                )
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The amount to pay is shown in large bold type, with the payment method label
                    // beside it in a muted colour.
                    Text(soles(ride.amountToPay), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        paymentLabel(ride.paymentMethod),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Shared trips add the seat description from tripTypeLabel, called with true as
                // its first argument, plus a note about riding with others.
                if (ride.isShared) {
                    Text(
                        "${tripTypeLabel(true, ride.seats, ride.seatLabels)} · puedes viajar con otros pasajeros",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Descuento: precio acordado y promoción aplicada.
                if (ride.discountAmount > 0) {
                    // This line appears only when discountAmount is positive. For example,
                    // agreedFare 20 and discountAmount 5 show both values formatted by soles, next
                    // to the amountToPay line above.
                    Text(
                        "Precio acordado ${soles(ride.agreedFare)} − promoción ${soles(ride.discountAmount)}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }

                // This banner serves the loaded state; the early-return branch has its own, so an
                // error is shown in either case.
                ErrorBanner(state.error, Modifier.padding(top = 8.dp))

                // The button only opens the reason dialog, and it stays disabled while
                // state.cancelling is true, so no second request can be started during one in
                // flight.
                if (ride.canCancel) {
                    TextButton(
                        onClick = { showCancel = true },
                        enabled = !state.cancelling,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    ) {
                        Text(
                            if (ride.isParcel) "Cancelar envío" else "Cancelar viaje",
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }

    // Diálogo de razón de cancelación
    if (showCancel) {
        // selected is remembered inside the if block, so it is dropped when the dialog closes and
        // starts as null each time the dialog reopens.
        var selected by remember { mutableStateOf<Long?>(null) }
        AlertDialog(
            onDismissRequest = { showCancel = false },
            title = { Text("¿Por qué cancelas el viaje?") },
            text = {
                Column {
                    // Each reason becomes a row where both the row and its radio button set the
                    // same id; Confirm stays disabled until an id is chosen, so cancel only
                    // receives a selected reason.
                    state.reasons.forEach { reason ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(selected = selected == reason.id, onClick = { selected = reason.id })
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = selected == reason.id, onClick = { selected = reason.id })
                            Text(reason.label)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        showCancel = false
                        vm.cancel(selected)
                    },
                    enabled = selected != null,
                ) { Text("Confirmar") }
            },
            dismissButton = { TextButton(onClick = { showCancel = false }) { Text("Volver") } },
        )
    }

    // Seguridad: llamada al número de emergencias (105) o compartir el viaje.
    if (showSafety) {
        // Confirm opens the dialer with the emergency number through ACTION_DIAL, which needs no
        // call permission and leaves the actual call to the user. Dismiss shares the trip text and
        // does nothing if the ride has not loaded.
        AlertDialog(
            onDismissRequest = { showSafety = false },
            title = { Text("Seguridad") },
            text = { Text("Si necesitas ayuda durante el viaje:") },
            confirmButton = {
                TextButton(onClick = {
                    showSafety = false
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:105")))
                }) { Text("Llamar al 105") }
            },
            dismissButton = {
                TextButton(onClick = {
                    showSafety = false
                    ride?.let {
                        // This follows the same chooser flow as the Share button but always sends
                        // the trip summary, even for a parcel.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, shareText(it))
                        }
                        context.startActivity(Intent.createChooser(send, "Compartir viaje"))
                    }
                }) { Text("Compartir viaje") }
            },
        )
    }
}

/** Titular del progreso según el estado del viaje. */
private fun statusHeadline(ride: RideDto): String {
    // Las encomiendas usan el vocabulario del envío, no del viaje de personas.
    if (ride.isParcel) return parcelHeadline(ride)
    // For an assigned ride, substringAfter("] ") keeps only what follows the first "] " in the
    // driver name, so "[X] Ana" becomes "Ana" and a name without that marker stays whole. A
    // scheduled ride reads as a confirmed reservation, and unknown statuses fall back to
    // statusLabel.
    return when (ride.status) {
        "driver_assigned" -> if (ride.scheduledAt != null) {
            "Reserva confirmada con ${ride.driver.name.substringAfter("] ")}"
        } else {
            "${ride.driver.name.substringAfter("] ")} aceptó tu viaje"
        }
        "driver_en_route" -> "Tu conductor va en camino"
        "driver_arrived" -> "Tu conductor llegó. ¡Sal a su encuentro!"
        "in_progress" -> "En viaje a tu destino"
        "completed" -> "Llegaste a tu destino"
        else -> ride.statusLabel
    }
}

/**
 * This gives parcel wording for the same statuses, with the same name trimming and the same
 * statusLabel fallback.
 */
private fun parcelHeadline(ride: RideDto): String = when (ride.status) {
    "driver_assigned" -> "${ride.driver.name.substringAfter("] ")} llevará tu encomienda"
    "driver_en_route" -> "El conductor va a recogerla"
    "driver_arrived" -> "El conductor llegó por la encomienda"
    "in_progress" -> "Tu encomienda va en camino"
    "completed" -> "Encomienda entregada"
    else -> ride.statusLabel
}

/**
 * The summary is five lines, the last without a trailing newline, and it uses the untrimmed driver
 * name together with vehicle, plate, origin and destination.
 */
private fun shareText(ride: RideDto): String = buildString {
    appendLine("Estoy viajando con Andante:")
    appendLine("Conductor: ${ride.driver.name}")
    appendLine("Vehículo: ${ride.vehicle.brand} ${ride.vehicle.model} ${ride.vehicle.color} — placa ${ride.vehicle.plate}")
    appendLine("Desde: ${ride.origin.address}")
    append("Hacia: ${ride.destination.address}")
}

/**
 * Each button has a fixed 64dp height and 4dp content padding, which fit the icon and label. An
 * unread count above zero switches to the default button colours so the button stands out;
 * otherwise it uses the muted surfaceVariant colours.
 */
@Composable
private fun ActionButton(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    unread: Int = 0,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(64.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        contentPadding = PaddingValues(4.dp),
        colors = if (unread > 0) {
            ButtonDefaults.buttonColors()
        } else {
            ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                contentColor = MaterialTheme.colorScheme.onSurface,
            )
        },
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // ChatIconWithBadge draws every button's icon; with the default unread of 0, Call and
            // Share pass a zero count.
            ChatIconWithBadge(icon = icon, count = unread)
            Spacer(Modifier.height(2.dp))
            Text(label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
        }
    }
}
