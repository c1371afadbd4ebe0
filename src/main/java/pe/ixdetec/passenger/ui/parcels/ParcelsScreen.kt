/*
 * Shows the user's parcel requests, active shipments and history in one scrolling list, with a
 * header on top and a send button pinned at the bottom. A view model built from the app container
 * supplies the state. The screen starts loading when it opens, and the retry action on the error
 * banner loads again. Taps on rows pass an id to the matching navigation callback.
 */
package pe.ixdetec.passenger.ui.parcels

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.components.StatusPill
import pe.ixdetec.core.util.dateTimeLabel
import pe.ixdetec.core.util.departureLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.DeliveryCodeCard
import pe.ixdetec.passenger.ui.common.ParcelLine
import pe.ixdetec.passenger.ui.common.appContainer

/**
 * Mis encomiendas: solicitudes, envíos en curso e historial.
 * Navega a detalle de solicitud, seguimiento de viaje en vivo y resumen de cerrado.
 */
@Composable
fun ParcelsScreen(
    onBack: () -> Unit,
    onNew: () -> Unit,
    onOpenRequest: (Long) -> Unit,
    onOpenRide: (Long) -> Unit,
    onOpenSummary: (Long) -> Unit,
) {
    val container = appContainer()
    // The factory lambda runs only when the owner has no ParcelsViewModel yet, so recompositions
    // keep the same instance and its state.
    val vm: ParcelsViewModel = viewModel { ParcelsViewModel(container) }
    val state by vm.state.collectAsStateWithLifecycle()
    // The Unit key makes load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    val brand = LocalBrand.current
    Column(
        Modifier.fillMaxSize().background(brand.canvas).navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader(
            title = "Encomiendas",
            onBack = onBack,
            subtitle = "Paquetes en tu ciudad y a otras ciudades",
            scene = Scene.PARCEL,
        )
        val data = state.parcels
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ErrorBanner(state.error, onRetry = { vm.load() }) }
            // Null data means nothing has loaded yet. The spinner is hidden when an error exists,
            // so a failed first load shows only the banner.
            if (data == null) {
                if (state.error == null) item { ParcelsLoading() }
            } else if (data.requests.isEmpty() && data.active.isEmpty() && data.recent.isEmpty()) {
                item { ParcelsEmpty() }
            }
            // Each heading appears only when its list is non-empty. While data is null, all three
            // lists fall back to empty.
            if (!data?.requests.isNullOrEmpty()) item { Section("Solicitudes") }
            // The prefixes keep keys unique across the three lists, which LazyColumn requires:
            // request 5 and ride 5 become "r5" and "a5".
            items(data?.requests ?: emptyList(), key = { "r${it.id}" }) {
                RequestItem(it, onOpenRequest)
            }
            if (!data?.active.isNullOrEmpty()) item { Section("En curso") }
            items(data?.active ?: emptyList(), key = { "a${it.id}" }) {
                RideItem(it, onOpenRide)
            }
            if (!data?.recent.isNullOrEmpty()) item { Section("Historial") }
            items(data?.recent ?: emptyList(), key = { "h${it.id}" }) {
                SummaryItem(it, onOpenSummary)
            }
        }
        // The list's weight(1f) takes the leftover height, so this button stays visible below the
        // scrolling content.
        PrimaryButton(text = "Enviar una encomienda", onClick = onNew, modifier = Modifier.padding(20.dp))
    }
}

/**
 * A title row placed above the items of one non-empty list.
 */
@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun ParcelsLoading() {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun ParcelsEmpty() {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.Inventory2, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
        Text("Aún no tienes encomiendas", style = MaterialTheme.typography.titleMedium)
        Text(
            "Envía un paquete en tu ciudad o a otra ciudad.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Solicitud de encomienda: abre sus ofertas. */
@Composable
private fun RequestItem(r: RideRequestDto, onOpenRequest: (Long) -> Unit) {
    RumboCard(Modifier.fillMaxWidth().clickable { onOpenRequest(r.id) }) { RequestCardContent(r) }
}

/** Envío en curso: abre el seguimiento en vivo. */
@Composable
private fun RideItem(ride: RideDto, onOpenRide: (Long) -> Unit) {
    RumboCard(Modifier.fillMaxWidth().clickable { onOpenRide(ride.id) }) { RideCardContent(ride) }
}

/** Envío cerrado: abre su resumen. */
@Composable
private fun SummaryItem(ride: RideDto, onOpenSummary: (Long) -> Unit) {
    RumboCard(Modifier.fillMaxWidth().clickable { onOpenSummary(ride.id) }) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            StatusPill(ride.status, ride.statusLabel)
            ride.parcel?.let { ParcelLine(it) }
            RouteSummary(ride.origin.address, ride.destination.address)
            Text(
                listOf(soles(ride.amountToPay), dateTimeLabel(ride.timeline.completedAt ?: ride.timeline.cancelledAt))
                    .filter { it.isNotBlank() }.joinToString(" · "),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** Cuerpo de la tarjeta de una solicitud: estado, encomienda, ruta y tarifa. */
@Composable
internal fun RequestCardContent(r: RideRequestDto) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        StatusPill(r.status, r.statusLabel)
        r.parcel?.let { ParcelLine(it) }
        RouteSummary(r.origin.address, r.destination.address)
        // A null scheduledAt gives an empty suffix, so the fare line has no departure part.
        val sale = r.scheduledAt?.let { " · sale ${departureLabel(it)}" }.orEmpty()
        // Null, zero or negative pendingOffers add nothing, while 3 appends " · 3 ofertas".
        val offers = r.pendingOffers?.takeIf { it > 0 }?.let { " · $it ofertas" }.orEmpty()
        // The fare comes first, then the departure suffix, then the offers suffix, and each
        // suffix appears only when present.
        Text(
            "${soles(r.offeredFare)}$sale$offers",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** Cuerpo de la tarjeta de un viaje en curso: estado, encomienda, conductor y código. */
@Composable
internal fun RideCardContent(ride: RideDto) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        StatusPill(ride.status, ride.statusLabel)
        ride.parcel?.let { ParcelLine(it) }
        Text(
            "${ride.driver.name} · ${ride.vehicle.plate}",
            style = MaterialTheme.typography.bodyMedium,
        )
        // This comes last so the delivery code sits below the driver line, and it is skipped
        // for rides without a parcel.
        ride.parcel?.let { DeliveryCodeCard(it) }
    }
}
