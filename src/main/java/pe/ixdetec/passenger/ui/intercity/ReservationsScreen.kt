/*
 * Shows the passenger's scheduled trips to other cities. A ViewModel built from the app container
 * exposes a state holding an optional error and optional data with two lists, rides and requests.
 * The screen always draws a header and an error banner. Below them it shows one of three branches:
 * a loading box, an empty state with a button for a new trip, or a lazy list of the entries.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventAvailable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import pe.ixdetec.core.data.model.RideDto
import pe.ixdetec.core.data.model.RideRequestDto
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.components.EmptyState
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.illustration.Spot
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.departureLabel
import pe.ixdetec.passenger.ui.common.appContainer
import pe.ixdetec.passenger.ui.parcels.RequestCardContent
import pe.ixdetec.passenger.ui.parcels.RideCardContent

/**
 * Lista de reservas a otras ciudades: las solicitudes y los viajes confirmados con conductor.
 */
@Composable
fun ReservationsScreen(
    onBack: () -> Unit,
    onNew: () -> Unit,
    onOpenRequest: (Long) -> Unit,
    onOpenRide: (Long) -> Unit,
) {
    val container = appContainer()
    // The factory runs only when no ViewModel exists yet for this owner, so recompositions reuse
    // one instance and the container it captured.
    val vm: ReservationsViewModel = viewModel(factory = viewModelFactory { initializer { ReservationsViewModel(container) } })
    // Collection pauses while the lifecycle is below STARTED, and reading the delegated value
    // makes state changes recompose the screen.
    val state by vm.state.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().background(LocalBrand.current.canvas).navigationBarsPadding()) {
        ScreenHeader("Viajes programados", onBack, subtitle = "Reservas a otras ciudades, con fecha y hora", scene = Scene.SCHEDULE)
        // The banner sits above every branch, so an error can appear over the spinner or next to
        // loaded data.
        ErrorBanner(state.error, Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp))
        val data = state.data
        when {
            // A null data means nothing has loaded yet, so the spinner shows even when an error is
            // present.
            data == null -> LoadingBox()
            // The empty state needs both lists empty. If only one list has entries, the list
            // branch runs and shows just that section.
            data.requests.isEmpty() && data.rides.isEmpty() -> EmptyState(
                icon = Icons.Outlined.EventAvailable,
                title = "Sin viajes programados",
                body = "Programa un viaje a otra ciudad y recibe ofertas de conductores.",
                illustration = Spot.CALENDAR,
            ) { PrimaryButton("Programar un viaje", onNew) }
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (data.rides.isNotEmpty()) {
                    item { SectionTitle("Confirmados") }
                    // The "r" and "q" prefixes keep keys unique across both sections. A ride and a
                    // request that both have id 7 get "r7" and "q7", which avoids the
                    // duplicate-key failure in LazyColumn.
                    items(data.rides, key = { "r${it.id}" }) { ride -> RideCard(ride) { onOpenRide(ride.id) } }
                }
                if (data.requests.isNotEmpty()) {
                    item { SectionTitle("Buscando conductor") }
                    items(data.requests, key = { "q${it.id}" }) { req -> RequestCard(req, onOpenRequest) }
                }
                // This button is always the last item and appears whenever the list branch
                // renders.
                item { PrimaryButton("Programar otro viaje", onNew) }
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/** Viaje confirmado con conductor: ciudades y salida, como en el viaje, sobre estado y conductor. */
@Composable
private fun RideCard(ride: RideDto, onClick: () -> Unit) {
    RumboCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            ride.scheduledAt?.let { sched ->
                Text(
                    "${ride.originCityName ?: ""} → ${ride.destinationCityName ?: ""} · sale ${departureLabel(sched)}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            RideCardContent(ride)
        }
    }
}

/** Solicitud que aún busca conductor: abre sus ofertas. */
@Composable
private fun RequestCard(req: RideRequestDto, onOpen: (Long) -> Unit) {
    RumboCard(Modifier.fillMaxWidth().clickable { onOpen(req.id) }) { RequestCardContent(req) }
}
