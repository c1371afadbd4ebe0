/*
 * Shows the driver one ride as a full-screen map with a bottom sheet whose content depends on the
 * ride's status. Ride state comes from a DriverRideViewModel keyed by ride id, and the device's
 * latest fix comes from the container; every user action goes back to the view model (advance,
 * deliver, cancel, confirmPayment, ratePassenger) rather than changing the ride here. While the
 * ride is active the sheet shows passenger, fare, route, an action rail and the next lifecycle
 * button. Once it is not active, FinishedSection handles payment and rating. Three local flags
 * open the finish, delivery and cancellation dialogs, which are declared after the Box so they
 * draw over it.
 */
package pe.ixdetec.driver.ui.ride

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Navigation
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import pe.ixdetec.core.data.model.Place
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.ui.chat.ChatIconWithBadge
import pe.ixdetec.core.ui.chat.NewMessageBanner
import pe.ixdetec.core.ui.chat.TrackChatPresence
import pe.ixdetec.core.ui.chat.firstNameOf
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.PrivatePhoto
import pe.ixdetec.core.ui.components.RatingLabel
import pe.ixdetec.core.ui.components.RideProgress
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.StarRatingInput
import pe.ixdetec.core.ui.components.StatusPill
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.ui.map.RouteMap
import pe.ixdetec.core.ui.map.rememberSheetInset
import pe.ixdetec.core.ui.map.sheetPadding
import pe.ixdetec.core.ui.map.trackSheet
import pe.ixdetec.core.util.departureLabel
import pe.ixdetec.core.util.parcelPayerLabel
import pe.ixdetec.core.util.paymentLabel
import pe.ixdetec.core.util.secondsUntil
import pe.ixdetec.core.util.soles
import pe.ixdetec.core.util.tripTypeLabel
import pe.ixdetec.driver.driverContainer

/**
 * Pantalla del viaje: mapa a pantalla completa (ruta + conductor), rail de
 * acciones y panel con instrucciones.
 */
@Composable
fun DriverRideScreen(
    rideId: Long,
    onChat: () -> Unit,
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val container = driverContainer()
    // The key carries the ride id so each ride gets its own view model instance. The factory
    // lambda only runs when no instance exists for that key, so a fixed key would hand a second
    // ride the first ride's view model.
    val vm = viewModel(key = "ride-$rideId") { DriverRideViewModel(container, rideId) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Ubicación en vivo: acá sólo se pinta el punto del conductor en el mapa.
    val myLocation by container.lastFix.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These flags are held with remember only, so they survive recomposition but go back to false
    // whenever the screen leaves composition.
    var showCancel by remember { mutableStateOf(false) }
    // Confirmación antes de cerrar el viaje.
    var confirmFinish by remember { mutableStateOf(false) }
    var showDeliver by remember { mutableStateOf(false) } // diálogo del código del receptor

    // Null until the first load succeeds; every branch below treats null as the loading or failed
    // state.
    val ride = state.ride
    // Mientras falta recoger al pasajero, el mapa muestra sólo el origen; al
    // recoger, se agregan el destino y la ruta.
    val beforePickup = ride?.status in setOf(
        "driver_assigned", "driver_en_route", "driver_arrived")
    // Prefers this device's live fix and falls back to the location stored on the ride; if both
    // are null the map gets no driver position.
    val driverPos: LatLng? = myLocation
        ?: ride?.driverLocation?.let { LatLng(it.lat, it.lng) }
    // The same inset object is written by trackSheet on the Surface below and read by sheetPadding
    // here, so the map's bottom padding follows the measured sheet together with the 60 dp and 380
    // dp values passed in.
    val sheet = rememberSheetInset()
    Box(Modifier.fillMaxSize()) {
        RouteMap(
            origin = ride?.let { LatLng(it.origin.lat, it.origin.lng) },
            destination = if (beforePickup) null
            else ride?.let { LatLng(it.destination.lat, it.destination.lng) },
            modifier = Modifier.fillMaxSize(),
            polyline = if (beforePickup) null else ride?.routePolyline,
            driver = driverPos,
            contentPadding = sheet.sheetPadding(60.dp, 380.dp),
            stops = ride?.stops.orEmpty().map { LatLng(it.lat, it.lng) },
        )

        // Chat presence and the new-message banner exist only while the ride is active; the view
        // model's refreshNow is passed as the callback TrackChatPresence may invoke.
        if (ride != null && ride.isActive) {
            // Presencia en el chat del viaje y aviso de mensajes nuevos.
            TrackChatPresence(rideId, vm::refreshNow)
            NewMessageBanner(
                unreadMessages = ride.unreadMessages,
                lastUnread = ride.lastUnreadMessage,
                senderName = firstNameOf(ride.passenger.name, "el pasajero"),
                onOpenChat = onChat,
                modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(16.dp),
            )
        }

        Surface(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .trackSheet(sheet),
            shape = MaterialTheme.shapes.extraLarge,
            shadowElevation = 16.dp,
        ) {
            Column(
                modifier = Modifier
                    .navigationBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The progress bar stays until a ride arrives, and the banner shows whatever error
                // the state currently holds.
                if (ride == null) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    ErrorBanner(state.error)
                } else {
                    // Only reservations get this shortcut, which just calls onBack without
                    // changing the ride.
                    if (ride.isReservation) {
                        TextButton(onBack, modifier = Modifier.align(Alignment.End)) {
                            Text("Listo, volver a reservas")
                        }
                    }
                    // Progreso del viaje.
                    if (ride.isActive) {
                        // The headline comes from driverHeadline, so its wording follows the same
                        // status string the progress component receives.
                        RideProgress(
                            status = ride.status,
                            headline = driverHeadline(ride),
                            isParcel = ride.isParcel,
                            vehicleCode = ride.vehicle.category?.code,
                        )
                    } else {
                        // Rides that are not active show only a pill with the status and the
                        // server-provided label.
                        StatusPill(ride.status, ride.statusLabel)
                    }

                    // Viaje programado: ruta entre ciudades y hora de salida.
                    ride.scheduledAt?.let { at ->
                        val route = "${ride.originCityName.orEmpty()} → " +
                            "${ride.destinationCityName.orEmpty()} · sale ${departureLabel(at)}"
                        // Shown only when scheduledAt is set; missing city names become empty
                        // strings, so the line reads like " → Cusco" instead of printing null.
                        Text(route, style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.primary)
                    }

                    // FinishedSection covers both cancelled and finished rides, so everything in
                    // the else branch assumes an active ride.
                    if (!ride.isActive) {
                        FinishedSection(ride, state, vm, onDone)
                    } else {
                        // Pasajero + lo que te llevas.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            UserAvatar(ride.passenger.name, ride.passenger.avatarUrl, size = 48.dp)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                if (ride.isParcel) Text("Envía", style = MaterialTheme.typography.labelMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(ride.passenger.name, style = MaterialTheme.typography.titleMedium)
                                ride.passenger.rating?.let { RatingLabel(it) }
                            }
                            Column(horizontalAlignment = Alignment.End) {
                                Text(soles(ride.agreedFare), style = MaterialTheme.typography.headlineSmall,
                                    fontWeight = FontWeight.ExtraBold)
                                Text(paymentLabel(ride.paymentMethod), style = MaterialTheme.typography.labelMedium)
                                if (ride.isShared) {
                                    Text(tripTypeLabel(true, ride.seats, ride.seatLabels),
                                        style = MaterialTheme.typography.labelMedium,
                                        fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }

                        // Encomienda: datos del envío.
                        ride.parcel?.let { ParcelPanel(it) }

                        // The photo is requested only when the parcel reports one. The loader is
                        // remembered per api and ride, so PrivatePhoto gets the same lambda across
                        // recompositions and a new one whenever the ride object changes.
                        if (ride.parcel?.hasItemPhoto == true) {
                            val api = container.api
                            val loadPhoto = remember(api, ride) { suspend { fetchParcelPhoto(api, ride) } }
                            PrivatePhoto(
                                key = ride.id,
                                load = loadPhoto,
                                contentDescription = "Foto de la encomienda",
                                failedText = "No se pudo cargar la foto de la encomienda.",
                            )
                        }

                        RouteSummary(
                            ride.origin.address,
                            ride.destination.address,
                            stops = ride.stops.map { it.address },
                        )
                        ride.comment?.let {
                            Text("“$it”", style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }

                        // Rail de acciones: navegar, llamar y chatear.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Action(Icons.Outlined.Navigation, "Navegar", Modifier.weight(1f)) {
                                // Before pickup the target is the origin, afterwards the
                                // destination, using the same beforePickup flag that decides what
                                // the map shows.
                                openNavigation(
                                context,
                                if (beforePickup) ride.origin else ride.destination,
                            )
                            }
                            // Disabled when there is no counterpart phone, and a disabled button
                            // does not fire its onClick, so the tel: URI is only built with a
                            // number.
                            Action(Icons.Outlined.Call, "Llamar", Modifier.weight(1f),
                                enabled = ride.counterpartPhone != null) {
                                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${ride.counterpartPhone}")))
                            }
                            // Only the chat action passes unread, so it is the only one that can
                            // switch to primary colors and show a count.
                            Action(Icons.AutoMirrored.Outlined.Chat, "Chat", Modifier.weight(1f),
                                unread = ride.unreadMessages, onClick = onChat)
                        }
                        ErrorBanner(state.error)

                        // Una reserva se puede iniciar desde 2 h antes de la salida;
                        // antes de eso el botón se oculta y se deja una nota.
                        val tooEarly = ride.isReservation &&
                            ride.scheduledAt?.let { secondsUntil(it) > 7200L } == true
                        // Example: a reservation departing in 3 h gives secondsUntil about 10800,
                        // above 7200, so the note shows and the next-step button is suppressed; at
                        // 1 h 59 min it is 7140 and the button returns. Rides that are not
                        // reservations, or have no scheduledAt, are never too early.
                        if (tooEarly) {
                            Text("Podrás iniciar el recojo 2 horas antes de la salida.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Acciones por etapa del ciclo de vida.
                        nextStep(ride.status, ride.isParcel)?.takeIf { !tooEarly }?.let { (next, label) ->
                            PrimaryButton(
                                label,
                                onClick = when {
                                    // Encomienda: el cierre lo valida el código del
                                    // receptor (se pide en un diálogo con reintentos).
                                    next == "completed" && ride.isParcel -> ({ showDeliver = true })
                                    // For a passenger ride, completing only raises confirmFinish;
                                    // advance("completed") is called from the dialog below. Every
                                    // other step returned by nextStep goes straight to advance,
                                    // and no button shows when nextStep returns null.
                                    next == "completed" -> ({ confirmFinish = true })
                                    else -> ({ vm.advance(next) })
                                },
                                loading = state.acting,
                            )
                        }
                        // canCancel comes from the ride itself; the button only opens the reason
                        // dialog, which makes the actual cancel call.
                        if (ride.canCancel) {
                            TextButton({ showCancel = true }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                                Text(
                                    if (ride.isParcel) "Cancelar envío" else "Cancelar viaje",
                                    color = MaterialTheme.colorScheme.error,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears the flag before calling advance, so the dialog closes at once and is not
    // shown again while the request runs.
    if (confirmFinish) {
        AlertDialog(
            onDismissRequest = { confirmFinish = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmFinish = false
                    vm.advance("completed")
                }) { Text("Sí, terminar") }
            },
            dismissButton = {
                TextButton(onClick = { confirmFinish = false }) { Text("Aún no") }
            },
            title = { Text("¿Terminar el viaje?") },
            text = { Text("Se cerrará el viaje por ${ride?.let { soles(it.agreedFare) }}.") },
        )
    }

    // Also gated on an active ride, so once the ride completes or is cancelled the dialog
    // disappears even though showDeliver is still true. Attempts left and recipient name are
    // nullable and passed as they are. The application context is handed to deliver instead of the
    // activity context.
    if (showDeliver && ride != null && ride.isActive) {
        DeliverDialog(
            ride.parcel?.codeAttemptsLeft,
            ride.parcel?.recipientName,
            sending = state.acting,
            error = state.error,
            onDismiss = { showDeliver = false },
            onDeliver = { code, photo ->
                vm.deliver(context.applicationContext, code, photo)
            },
        )
    }

    if (showCancel) {
        // Remembered inside the if, so the choice is discarded when the dialog closes and every
        // opening starts with nothing selected. Confirm stays disabled until a reason is picked,
        // so from this dialog cancel always receives a non-null id.
        var selected by remember { mutableStateOf<Long?>(null) }
        AlertDialog(
            onDismissRequest = { showCancel = false },
            confirmButton = {
                TextButton(
                    enabled = selected != null,
                    onClick = { showCancel = false; vm.cancel(selected) },
                ) { Text("Confirmar cancelación") }
            },
            dismissButton = {
                TextButton(onClick = { showCancel = false }) { Text("Volver") }
            },
            title = { Text("¿Por qué cancelas?") },
            text = {
                Column {
                    // Row and radio button both set the same id, so tapping either selects the
                    // reason. With an empty list nothing can be chosen and confirm stays disabled.
                    state.reasons.forEach { reason ->
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .selectable(
                                    selected = selected == reason.id,
                                    onClick = { selected = reason.id },
                                )
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(
                                selected = selected == reason.id,
                                onClick = { selected = reason.id },
                            )
                            Text(reason.label)
                        }
                    }
                }
            },
        )
    }
}

/**
 * Uses only the first word of the passenger's name; substringBefore returns the whole string when
 * there is no space. Example: "Ana María Ruiz" gives "¡Aceptado! Ve por Ana". Statuses not listed
 * fall back to the server's statusLabel.
 */
private fun driverHeadline(ride: RideDto): String = when (ride.status) {
    "driver_assigned" ->
        if (ride.isReservation) "Reserva confirmada con ${ride.passenger.name.substringBefore(' ')}"
        else "¡Aceptado! Ve por ${ride.passenger.name.substringBefore(' ')}"
    "driver_en_route" ->
        if (ride.isParcel) "Vas a recoger el paquete"
        else "Vas a recoger a ${ride.passenger.name.substringBefore(' ')}"
    "driver_arrived" ->
        if (ride.isParcel) "Llegaste: recoge el paquete"
        else "Llegaste: ${ride.passenger.name.substringBefore(' ')} ya sale"
    "in_progress" -> if (ride.isParcel) "Llevando el paquete" else "En viaje al destino"
    else -> ride.statusLabel
}

/**
 * Cancelled rides return early after the note and the home button, so payment and rating never
 * render for them. Otherwise the order is amount to collect, parcel payer, promotion note, payment
 * method, payment confirmation, then rating. "Buscar más viajes" stays disabled until
 * paymentConfirmed, so this button cannot leave the screen before the driver confirms payment.
 */
@Composable
private fun FinishedSection(
    ride: RideDto,
    s: DriverRideState,
    vm: DriverRideViewModel,
    onDone: () -> Unit,
) {
    if (ride.status == "cancelled") {
        Text("Viaje cancelado", style = MaterialTheme.typography.titleLarge)
        ride.cancellationNote?.let { Text(it) }
        PrimaryButton("Volver al inicio", onClick = onDone)
        return
    }
    // Only parcel rides get the delivered heading; a finished passenger ride starts directly with
    // the amount to collect.
    if (ride.isParcel) {
        Text("Encomienda entregada", style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.primary)
    }
    Text("Cobra ${soles(ride.amountToPay)}", style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.ExtraBold)
    ride.parcel?.let {
        Text(parcelPayerLabel(it.payer), style = MaterialTheme.typography.bodyLarge)
    }
    // The promotion note appears only for a positive discountAmount; zero hides it.
    if (ride.discountAmount > 0) {
        Text(
            "El pasajero usó una promoción. Movilidad Ejemplo te abona ${soles(ride.discountAmount)}" +
                " en tu liquidación.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
    }
    Text("Método: ${paymentLabel(ride.paymentMethod)}", style = MaterialTheme.typography.bodyLarge)
    // Once paymentConfirmed is true the confirm button is replaced by a plain label, so
    // confirmPayment cannot be triggered again from this screen.
    if (s.paymentConfirmed) {
        Text("Pago confirmado ✓", style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary)
    } else {
        PrimaryButton("Confirmar que recibí el pago", { vm.confirmPayment() })
    }
    Spacer(Modifier.height(4.dp))
    Text(if (s.rated) "Calificaste al pasajero" else "Califica al pasajero",
        style = MaterialTheme.typography.titleMedium)
    // Star changes are ignored once rated is true, which freezes the stars at the submitted value.
    // Submitting needs at least one star, and the submit button vanishes after rating.
    StarRatingInput(value = s.stars, onValueChange = { if (!s.rated) vm.onStars(it) },
        modifier = Modifier.fillMaxWidth())
    if (!s.rated) {
        TextButton(onClick = { vm.ratePassenger() }, enabled = s.stars > 0) {
            Text("Enviar calificación")
        }
    }
    ErrorBanner(s.error)
    PrimaryButton("Buscar más viajes", onClick = onDone, enabled = s.paymentConfirmed)
}

/**
 * Builds one 56 dp tonal button with the icon above the label. Any unread count above zero swaps
 * to primary container and content colors; otherwise the default tonal colors apply. Every icon
 * goes through ChatIconWithBadge, and navigate and call pass zero so they show no badge.
 */
@Composable
private fun Action(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    enabled: Boolean = true,
    unread: Int = 0,
    onClick: () -> Unit,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(56.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = if (unread > 0) {
            ButtonDefaults.filledTonalButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            ButtonDefaults.filledTonalButtonColors()
        },
        contentPadding = PaddingValues(4.dp),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Ícono con la insignia de mensajes sin leer.
            ChatIconWithBadge(icon, unread, Modifier.size(20.dp))
            Text(label, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** Abre la navegación a la etapa actual: GMaps si está, navegador si no. */
private fun openNavigation(context: Context, place: Place) {
    // Tries the navigation app's intent URI first, in driving mode. If no activity can handle it,
    // the ActivityNotFoundException is caught and the same coordinates are opened as a web
    // directions URL in driving mode instead.
    val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${place.lat},${place.lng}&mode=d"))
    try {
        context.startActivity(nav)
    } catch (e: ActivityNotFoundException) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=${place.lat},${place.lng}&travelmode=driving")),
        )
    }
}
