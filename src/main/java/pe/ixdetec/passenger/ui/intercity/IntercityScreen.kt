/*
 * Request form for a trip to another city, private or shared per seat. It reads the pickup from
 * the trip draft (tapping it opens the origin search) and the rest from IntercityViewModel: origin
 * and destination city, vehicle category, now or a date and time on the departure wheel, the fare
 * stepped within the quote, payment, comment, destination reference and promo code. In shared
 * mode the passenger picks seats on the cabin map and can join a published departure instead.
 * A published request goes to onPublished and a joined departure to onBoardingReady.
 */
package pe.ixdetec.passenger.ui.intercity

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.durationLabel
import pe.ixdetec.core.util.parcelSizeLabel
import pe.ixdetec.core.util.paymentLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.ui.common.PromoCodeField
import pe.ixdetec.passenger.ui.common.appContainer

/** Days ahead the departure wheel offers, today included as day 0. */
private const val MAX_DAYS = 30

/**
 * Viaje a otra ciudad: privado o compartido por asiento, ahora o programado.
 * [shared] = true abre en modo compartido.
 */
@Composable
fun IntercityScreen(
    onBack: () -> Unit,
    onPickOrigin: () -> Unit,
    onPublished: (requestId: Long) -> Unit,
    shared: Boolean,
    onBoardingReady: (rideId: Long) -> Unit,
) {
    val container = appContainer()
    val vm: IntercityViewModel = viewModel(key = "intercity-$shared") { IntercityViewModel(container, initialShared = shared) }
    val state by vm.state.collectAsStateWithLifecycle()
    val draft by vm.draft.collectAsStateWithLifecycle()

    LaunchedEffect(state.createdRequestId) {
        state.createdRequestId?.let { id ->
            vm.consumeCreated()
            onPublished(id)
        }
    }
    LaunchedEffect(state.joinedRideId) {
        state.joinedRideId?.let { id ->
            vm.consumeJoined()
            onBoardingReady(id)
        }
    }
    // Loading the cities requests no quote; quote and departures once they are there and again
    // whenever the pickup changes (back from the origin search).
    val citiesReady = state.cities.isNotEmpty()
    LaunchedEffect(citiesReady, draft.origin) {
        if (citiesReady) {
            vm.requote()
            vm.loadDepartures()
        }
    }

    PinnedStatusBar {
        Column(
            Modifier.fillMaxSize()
                .background(LocalBrand.current.canvas)
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
        ) {
            ScreenHeader(
                title = if (state.shared) "Compartir el viaje" else "Viaje a otra ciudad",
                onBack = onBack,
                subtitle = if (state.shared) "Paga por asiento y viaja con otros pasajeros"
                else "Propón tu precio y recibe ofertas de conductores",
                scene = Scene.ROAD,
            )
            Column(
                Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                ErrorBanner(state.error)
                if (state.loading && !citiesReady) LoadingBox() else {
                    draft.parcel?.let { parcel ->
                        Text("Encomienda para ${parcel.recipientName}", fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium)
                        Text("${parcelSizeLabel(parcel.size)} · ${parcel.description}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium)
                    }

                    // Recojo: abre la búsqueda del origen.
                    PickupRow(draft.origin?.address, onPickOrigin)

                    SectionLabel("Desde")
                    ChipRow {
                        state.cities.forEach { city ->
                            BrandChip(city.name, state.originCityId == city.id, { vm.setOrigin(city.id) })
                        }
                    }
                    SectionLabel("¿A qué ciudad vas?")
                    ChipRow {
                        state.cities.filter { it.id != state.originCityId }.forEach { city ->
                            BrandChip(city.name, state.destinationCityId == city.id, { vm.setDestination(city.id) })
                        }
                    }
                    RumboTextField(
                        value = state.destinationReference, onValueChange = vm::onReference,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Referencia del destino (opcional)") },
                        placeholder = { Text("Ej.: Plaza de Armas, terminal") },
                        singleLine = true,
                    )

                    SectionLabel("Vehículo")
                    ChipRow {
                        state.categories.forEach { cat ->
                            BrandChip(cat.name, state.categoryId == cat.id, { vm.setCategory(cat.id) })
                        }
                    }

                    // Una encomienda nunca va compartida.
                    if (draft.parcel == null) {
                        SectionLabel("Tipo de viaje")
                        ChipRow {
                            BrandChip("Solo para mí", !state.shared, { vm.setShared(false) })
                            BrandChip("Compartido", state.shared, { vm.setShared(true) })
                        }
                    }

                    SectionLabel("¿Cuándo sales?")
                    ChipRow {
                        BrandChip("Salir ahora", state.departNow, { vm.setDepartNow(true) })
                        BrandChip("Programar", !state.departNow, { vm.setDepartNow(false) })
                    }
                    if (!state.departNow) {
                        DepartureWheel(
                            date = state.date,
                            time = state.time,
                            maxDays = MAX_DAYS,
                            onDate = vm::setDate,
                            onTime = vm::setTime,
                        )
                        state.scheduleError?.let { ErrorText(it) }
                    }

                    if (state.shared) {
                        SectionLabel("Elige tus asientos")
                        SeatMap(
                            capacity = state.maxSeats,
                            selected = state.seatCodes.toSet(),
                            onToggle = vm::toggleSeat,
                        )
                        state.seatError?.let { ErrorText(it) }

                        if (state.departures.isNotEmpty()) {
                            SectionLabel("Salidas publicadas en tu ruta")
                            state.departures.forEach { d ->
                                DepartureCard(d, busy = state.loading) { codes ->
                                    if (draft.origin == null) onPickOrigin() else vm.join(d, codes)
                                }
                            }
                        }
                    }

                    state.quote?.let { q ->
                        Text(
                            "${distanceLabel(q.distanceM)} · ${durationLabel(q.durationS)}" +
                                if (q.routeIsApproximate) "  (aproximado)" else "",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surfaceVariant) {
                            Column(
                                Modifier.fillMaxWidth().padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Text(if (state.shared) "¿Cuánto pagas por asiento?" else "¿Cuánto quieres pagar?",
                                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    FilledTonalIconButton(onClick = { vm.stepPrice(-1) }) {
                                        Icon(Icons.Filled.Remove, "Bajar S/ 1")
                                    }
                                    RumboTextField(
                                        value = state.priceText, onValueChange = vm::onPrice,
                                        modifier = Modifier.width(170.dp).padding(horizontal = 8.dp),
                                        label = { Text("Tu oferta") },
                                        prefix = { Text("S/ ", fontWeight = FontWeight.ExtraBold) },
                                        singleLine = true,
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    )
                                    FilledTonalIconButton(onClick = { vm.stepPrice(+1) }) {
                                        Icon(Icons.Filled.Add, "Subir S/ 1")
                                    }
                                }
                                val error = state.priceError
                                Text(
                                    text = error ?: "Tarifa de referencia: ${soles(q.referenceFare)}",
                                    color = if (error != null) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                if (state.shared) state.total?.let {
                                    Text("Total por ${state.seats} asiento(s): ${soles(it)}",
                                        style = MaterialTheme.typography.labelLarge)
                                }
                            }
                        }
                        if (q.disclaimer.isNotBlank()) {
                            Text(q.disclaimer, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }

                    SectionLabel("Pago")
                    ChipRow {
                        listOf("cash", "yape", "plin").forEach { method ->
                            BrandChip(paymentLabel(method), state.paymentMethod == method, { vm.onPayment(method) })
                        }
                    }

                    PromoCodeField(container.api, state.total, state.promo, vm::setPromo)

                    RumboTextField(
                        value = state.comment, onValueChange = vm::onComment,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Comentario (opcional)") },
                        placeholder = { Text("Ej.: llevo una maleta grande") },
                        maxLines = 3,
                    )

                    PrimaryButton(
                        text = (if (draft.parcel != null) "Enviar encomienda" else "Publicar solicitud") +
                            (state.total?.let { " · ${soles(it)}" } ?: ""),
                        onClick = vm::submit,
                        enabled = state.quote != null && state.scheduleError == null &&
                            state.priceError == null && state.seatError == null,
                        loading = state.submitting || state.quoting,
                    )
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
}

@Composable
private fun ErrorText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/** Fila de chips con scroll horizontal. */
@Composable
internal fun ChipRow(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}
