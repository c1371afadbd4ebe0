/*
 * Shows the user's parcel requests, active shipments and history in one scrolling list, with a
 * header on top and a send button pinned at the bottom. A view model built from the app container
 * supplies the state. The screen starts loading when it opens, and the retry action on the error
 * banner loads again. Taps on rows pass an id to the matching navigation callback.
 */
package pe.ixdetec.passenger.ui.parcels

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.ui.components.ScreenHeader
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
