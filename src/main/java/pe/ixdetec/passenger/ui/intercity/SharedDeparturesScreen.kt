/*
 * Lists the shared departures leaving the passenger's city, refreshed by SharedDeparturesViewModel.
 * The origin city and a destination filter are chips; each departure card opens its cabin map,
 * with taken seats and the passenger's own seats marked, to pick seats and join. Joining needs a
 * pickup point, so without one the card sends the passenger to pick it first. A joined departure
 * goes to onBoardingReady; onRequestDeparture opens a shared trip request instead.
 */
package pe.ixdetec.passenger.ui.intercity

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.data.model.SharedDeparture
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.EmptyState
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RatingLabel
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.illustration.Spot
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.departureLabel
import pe.ixdetec.core.util.seatsLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.appContainer

/** Salidas compartidas desde tu ciudad: elige asientos y súbete. */
@Composable
fun SharedDeparturesScreen(
    onBack: () -> Unit,
    onPickOrigin: () -> Unit,
    onBoardingReady: (rideId: Long) -> Unit,
    onRequestDeparture: () -> Unit,
) {
    val container = appContainer()
    val vm: SharedDeparturesViewModel = viewModel { SharedDeparturesViewModel(container) }
    val state by vm.state.collectAsStateWithLifecycle()
    val draft by vm.draft.collectAsStateWithLifecycle()

    // The effect reruns whenever joinedRideId changes and does nothing while it is null. For a
    // non-null id, vm.consumeJoined() runs first and onBoardingReady(id) runs second.
    LaunchedEffect(state.joinedRideId) {
        state.joinedRideId?.let { id ->
            vm.consumeJoined()
            onBoardingReady(id)
        }
    }

    Column(Modifier.fillMaxSize().background(LocalBrand.current.canvas).navigationBarsPadding()) {
        // The subtitle falls back to plain "Paga por asiento" while originCity is null, for
        // example before the cities have loaded.
        ScreenHeader(
            title = "Salidas compartidas",
            onBack = onBack,
            subtitle = state.originCity?.let { "Desde ${it.name}, paga por asiento" } ?: "Paga por asiento",
            scene = Scene.ROAD,
        )
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error banner is the first list item, so any error shows above the pickup row and
            // the filters.
            item { ErrorBanner(state.error) }
            item {
                // The row shows the address of draft.origin, or its placeholder when no origin is
                // set. A tap always goes to onPickOrigin, which is the same route the join button
                // takes when the pickup point is missing.
                PickupRow(draft.origin?.address, onPickOrigin)
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Desde", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    ChipRow {
                        // A city chip is selected when its id equals state.originCityId. Tapping a
                        // chip hands that id to vm.setOrigin, and the new list arrives through
                        // state.
                        state.cities.forEach { city ->
                            BrandChip(city.name, state.originCityId == city.id, { vm.setOrigin(city.id) })
                        }
                    }
                    // The "Hacia" row is hidden while destinations is empty. "Todas" counts as
                    // selected when destinationName is null and clears the filter. Every other
                    // chip compares by name, so two destinations with the same name would
                    // highlight together.
                    if (state.destinations.isNotEmpty()) {
                        Text("Hacia", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                        ChipRow {
                            BrandChip("Todas", state.destinationName == null, { vm.setDestination(null) })
                            state.destinations.forEach { name ->
                                BrandChip(name, state.destinationName == name, { vm.setDestination(name) })
                            }
                        }
                    }
                }
            }
            when {
                // The order of the cases matters. departures == null means nothing has loaded yet,
                // so a spinner shows. An empty filtered list (visible) shows the empty state with
                // a button to request a shared trip. Otherwise the cards follow, with a trailing
                // request button.
                state.departures == null -> item { LoadingBox() }
                state.visible.isEmpty() -> item {
                    EmptyState(
                        icon = Icons.Outlined.Groups,
                        title = "Sin salidas por ahora",
                        body = "Pide un viaje compartido y los conductores te ofrecerán una salida.",
                        illustration = Spot.CAR,
                    ) { PrimaryButton("Pedir viaje compartido", onRequestDeparture) }
                }
                else -> {
                    // Items are keyed by departure id, so each card's remembered open and picked
                    // state stays with its departure when the list changes. busy comes from the
                    // single state.joining flag, so every card shows loading during any join.
                    // Without a pickup point, the picked codes are dropped and the passenger is
                    // sent to choose one.
                    items(state.visible, key = { it.id }) { d ->
                        DepartureCard(d, busy = state.joining) { codes ->
                            if (draft.origin == null) onPickOrigin() else vm.join(d, codes)
                        }
                    }
                    // The request button also appears under a non-empty list, for passengers whom
                    // none of the departures suit.
                    item {
                        TextButton(onClick = onRequestDeparture, modifier = Modifier.fillMaxWidth()) {
                            Text("¿No te sirve ninguna? Pide un viaje compartido")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tarjeta de una salida compartida: hora, ruta, conductor, vehículo y precio por asiento.
 * "Elegir asientos" abre el mapa del salón con los ocupados y los tuyos marcados.
 */
@Composable
internal fun DepartureCard(d: SharedDeparture, busy: Boolean, onJoin: (List<String>) -> Unit) {
    // Keying remember on d.id resets open and picked if this card slot ever shows a different
    // departure.
    var open by remember(d.id) { mutableStateOf(false) }
    // picked is a list in tap order, and the toggle below removes or appends, so a code never
    // appears twice. For example, tapping A1, B2, A1 leaves [B2].
    var picked by remember(d.id) { mutableStateOf(listOf<String>()) }
    // taken and mine are rebuilt from d.seats on every recomposition and passed to SeatMap as sets
    // of seat codes.
    val taken = d.seats.filter { it.taken }.map { it.code }.toSet()
    val mine = d.seats.filter { it.mine }.map { it.code }.toSet()
    RumboCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Sale ${departureLabel(d.scheduledAt)}", style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold)
            // listOfNotNull skips missing city names. With only the origin known, the line shows
            // that name alone, without an arrow.
            Text(listOfNotNull(d.originCityName, d.destinationCityName).joinToString(" → "),
                style = MaterialTheme.typography.bodyLarge)
            d.driver?.let { driver ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(driver.name, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.width(8.dp))
                    RatingLabel(driver.rating, driver.ridesCount)
                }
            }
            // The vehicle line joins label and category with " · " and skips whichever is null.
            d.vehicle?.let { v ->
                Text(listOfNotNull(v.label, v.category).joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The free seat count comes from d.seatsFree as sent, not from the taken set computed
            // above.
            Text("${soles(d.pricePerSeat)} por asiento · ${seatsLabel(d.seatsFree)} libres",
                style = MaterialTheme.typography.labelLarge)
            // joined only adds this note. The seat picker below is still offered on a departure
            // the passenger has already joined.
            if (d.joined) {
                Text("Ya tienes asiento en esta salida", color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge)
            }
            // The seat map starts closed. Once it is open, this card has no control to close it
            // again.
            if (!open) {
                TextButton(onClick = { open = true }) { Text("Elegir asientos") }
            } else {
                // The map draws d.seatsTotal seats, and selection follows picked.
                SeatMap(
                    capacity = d.seatsTotal,
                    selected = picked.toSet(),
                    onToggle = { code -> picked = if (code in picked) picked - code else picked + code },
                    taken = taken,
                    mine = mine,
                )
                // The total shown is pricePerSeat times the number of picked seats; for example, 3
                // seats at 25.0 gives soles(75.0). The button stays disabled until at least one
                // seat is picked, and onJoin receives the codes in tap order.
                PrimaryButton(
                    text = "Unirme" + if (picked.isNotEmpty()) " · ${soles(d.pricePerSeat * picked.size)}" else "",
                    onClick = { onJoin(picked) },
                    enabled = picked.isNotEmpty(),
                    loading = busy,
                )
            }
        }
    }
}

/** Punto de recojo: abre la búsqueda del origen. */
@Composable
internal fun PickupRow(address: String?, onClick: () -> Unit) {
    // The whole surface is clickable, not just the text.
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 1.dp,
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so screen readers rely on the label text beside
            // it.
            Icon(Icons.Outlined.Place, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text("Punto de recojo", style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(address ?: "Elige dónde te recogemos",
                    style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
