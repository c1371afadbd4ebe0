/*
 * Shows an open ride request while drivers answer it: the searching panel with the offered fare
 * and a countdown, the list of pending offers to accept or reject, and the controls to raise the
 * fare, switch auto-accept and cancel. Everything comes from OffersViewModel's state; an assigned
 * ride goes to onAccepted, and a closed search shows its reason and goes to onWaiting. The panel's
 * minimise button (and back) hands the search to the floating bar through onMinimize.
 */
package pe.ixdetec.passenger.ui.offers

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import pe.ixdetec.core.data.model.OfferDto
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RatingLabel
import pe.ixdetec.core.ui.components.SearchingPanel
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.secondsUntil
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.appContainer

/** Búsqueda en curso: ofertas de conductores, subir precio, auto-aceptar y cancelar. */
@Composable
fun OffersScreen(
    requestId: Long,
    onAccepted: (rideId: Long) -> Unit,
    onWaiting: () -> Unit,
    onMinimize: () -> Unit,
) {
    val container = appContainer()
    // Keying the ViewModel by request id gives each request its own instance in the same owner, so
    // opening another request never reuses the previous request's state.
    val vm: OffersViewModel = viewModel(key = "offers-$requestId") { OffersViewModel(container, requestId) }
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // confirmCancel only controls the confirmation dialog at the bottom. The cancel button sets it
    // instead of cancelling directly.
    var confirmCancel by remember { mutableStateOf(false) }

    // Viaje asignado: al seguimiento.
    LaunchedEffect(state.rideId) { state.rideId?.let(onAccepted) }
    // Búsqueda cerrada (cancelada o caducada): se avisa el motivo y se vuelve al inicio.
    LaunchedEffect(state.closed) {
        // closed holds the message text, shown as a long Toast before control returns through
        // onWaiting.
        state.closed?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            onWaiting()
        }
    }
    // Atrás no abandona la búsqueda: la deja minimizada.
    BackHandler(onBack = onMinimize)

    // request stays null until the first load. The countdown, fare controls, auto-accept switch,
    // destination line and panel title all check it before showing anything.
    val request = state.request
    // Cuenta regresiva hasta que la solicitud caduca.
    var left by remember { mutableLongStateOf(0L) }
    // Keyed on expiresAt, the old loop is cancelled and a new one starts whenever the expiry
    // changes, for example after a fare raise. With no expiry the effect returns and left keeps
    // its last value. Each tick recomputes from the clock rather than decrementing, so delayed
    // ticks do not add up, and coerceAtLeast keeps the counter at 0 after expiry.
    LaunchedEffect(request?.expiresAt) {
        val expires = request?.expiresAt ?: return@LaunchedEffect
        while (true) {
            left = secondsUntil(expires).coerceAtLeast(0)
            delay(1000)
        }
    }
    // Only offers whose status is exactly "pending" are listed and counted. Accepted or rejected
    // offers drop out, and a null request gives an empty list.
    val offers = request?.offers.orEmpty().filter { it.status == "pending" }
    // idle is false while any offer is being accepted or busy is set. That disables accept and
    // reject on every card, the fare buttons, the auto-accept switch and cancel, so no second
    // action can start from here.
    val idle = state.acceptingOfferId == null && !state.busy

    Column(
        Modifier.fillMaxSize().background(LocalBrand.current.canvas)
            .statusBarsPadding().navigationBarsPadding(),
    ) {
        // The status reads "Buscando conductores" for zero offers, "1 oferta" for one and "N
        // ofertas" above that. The title shows "…" until the request loads.
        SearchingPanel(
            status = when (offers.size) {
                0 -> "Buscando conductores"
                1 -> "1 oferta"
                else -> "${offers.size} ofertas"
            },
            title = request?.let { soles(it.offeredFare) } ?: "…",
            message = if (offers.isEmpty()) "Los conductores cercanos ven tu precio: pueden aceptarlo o proponerte otro."
                else "Elige la oferta que prefieras.",
            modifier = Modifier.padding(16.dp),
            trailing = {
                if (request != null) {
                    // countdownLabel switches formats at one hour. For example, 299 s reads "4:59"
                    // and 3725 s reads "1:02:05".
                    Text(countdownLabel(left), color = Color.White,
                        style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                }
            },
            extra = {
                request?.let {
                    Text("A ${it.destination.address}", color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            },
            vehicle = request?.vehicleCategory?.code,
            onMinimize = onMinimize,
        )

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying items by offer id lets a card keep its place while other offers appear or
            // drop out.
            items(offers, key = { it.id }) { offer ->
                OfferCard(
                    offer = offer,
                    accepting = state.acceptingOfferId == offer.id,
                    enabled = idle,
                    onAccept = { vm.accept(offer.id) },
                    onReject = { vm.reject(offer.id) },
                )
            }
        }

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            ErrorBanner(state.error)
            if (request != null) {
                // Subir el precio ofrecido.
                Text("¿Nadie acepta? Sube tu precio", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The three fixed steps each pass their amount to vm.raiseFare. The new fare
                    // shows up through state, not from this button.
                    listOf(1.0, 2.0, 5.0).forEach { amount ->
                        OutlinedButton(onClick = { vm.raiseFare(amount) }, enabled = idle, modifier = Modifier.weight(1f)) {
                            Text("+ ${soles(amount)}")
                        }
                    }
                }
                // Auto-aceptar.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Aceptar automáticamente la primera oferta a mi precio",
                        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(8.dp))
                    // The switch holds no state of its own. It reflects request.autoAccept and
                    // only flips once the view model's state changes after setAutoAccept.
                    Switch(checked = request.autoAccept, onCheckedChange = vm::setAutoAccept, enabled = idle)
                }
            }
            TextButton(
                onClick = { confirmCancel = true },
                enabled = idle,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("Cancelar búsqueda", color = MaterialTheme.colorScheme.error) }
        }
    }

    // Confirming closes the dialog first and then calls vm.cancel. The screen leaves later,
    // through the closed effect above, once state.closed is set.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            title = { Text("¿Cancelar la búsqueda?") },
            text = { Text("Los conductores dejarán de ver tu solicitud.") },
            confirmButton = {
                TextButton(onClick = { confirmCancel = false; vm.cancel() }) { Text("Sí, cancelar") }
            },
            dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("Seguir buscando") } },
        )
    }
}

/** Oferta de un conductor: quién, con qué vehículo, cuándo llega y a qué precio. */
@Composable
private fun OfferCard(
    offer: OfferDto,
    accepting: Boolean,
    enabled: Boolean,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    Surface(shape = MaterialTheme.shapes.large, shadowElevation = 2.dp, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The "Conductor" fallback feeds both the avatar and the title when the offer has
                // no driver.
                val name = offer.driver?.name ?: "Conductor"
                UserAvatar(name = name, url = offer.driver?.photoUrl, size = 48.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    offer.driver?.let { RatingLabel(rating = it.rating, ridesCount = it.ridesCount) }
                    offer.vehicle?.let {
                        Text("${it.brand} ${it.model} · ${it.color} · ${it.plate}",
                            style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text(soles(offer.priceTotal), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
                    // A counter-offer is only labelled here. The price shown is always priceTotal,
                    // whichever side proposed it.
                    if (offer.isCounterOffer) {
                        Text("Contraoferta", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            // The seconds in etaS are rounded up to whole minutes with (it + 59) / 60. For
            // example, 61 s becomes 2 min, 60 s becomes 1 min and 0 s becomes 0 min. Each part is
            // optional, and the parts are joined with " · ".
            val eta = listOfNotNull(
                offer.etaS?.let { "llega en ${(it + 59) / 60} min" },
                offer.distanceToPickupM?.let { "a ${distanceLabel(it)}" },
            ).joinToString(" · ")
            // The line is skipped when both parts are missing. Otherwise its first letter is
            // capitalised, giving "Llega en 2 min · a …", or "A …" when only the distance is
            // known.
            if (eta.isNotEmpty()) {
                Text(eta.replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onReject, enabled = enabled) { Text("Rechazar") }
                // Accept and reject share the enabled flag. Only the card whose id matches
                // acceptingOfferId shows the loading state.
                PrimaryButton(
                    text = "Aceptar",
                    onClick = onAccept,
                    modifier = Modifier.weight(1f),
                    enabled = enabled,
                    loading = accepting,
                )
            }
        }
    }
}

/** Tiempo que falta: "4:59", o con horas ("40:45:49") si falta una hora o más. */
internal fun countdownLabel(seconds: Long): String =
    if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds % 3600 / 60, seconds % 60)
    else "%d:%02d".format(seconds / 60, seconds % 60)
