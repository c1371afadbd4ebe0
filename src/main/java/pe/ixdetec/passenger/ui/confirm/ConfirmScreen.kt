/*
 * Shows the trip or parcel confirmation step as a bottom sheet over a route map, rendering only
 * what ConfirmViewModel's state holds and sending every user action back to it. Category, typed or
 * stepped price, payment, promo code, comment, stop edits and submit all go to view-model methods,
 * and the screen recomposes from the new state. Publishing is detected through createdRequestId,
 * which a one-shot effect hands to onPublished. The map and the sheet share one inset object: the
 * sheet reports its size through trackSheet, and the map reads it back through sheetPadding.
 */
package pe.ixdetec.passenger.ui.confirm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.model.LatLng
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RouteSummary
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.vehicleIcon
import pe.ixdetec.core.ui.map.RouteMap
import pe.ixdetec.core.ui.map.rememberSheetInset
import pe.ixdetec.core.ui.map.sheetPadding
import pe.ixdetec.core.ui.map.trackSheet
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.distanceLabel
import pe.ixdetec.core.util.durationLabel
import pe.ixdetec.core.util.parcelSizeLabel
import pe.ixdetec.core.util.paymentLabel
import pe.ixdetec.core.util.soles
import pe.ixdetec.passenger.trip.MAX_STOPS
import pe.ixdetec.passenger.ui.common.FirstRideDiscountBanner
import pe.ixdetec.passenger.ui.common.PromoCodeField
import pe.ixdetec.passenger.ui.common.appContainer
import pe.ixdetec.passenger.ui.common.rememberFirstRideDiscount

/** Confirmación del viaje: categoría, precio propuesto, promo opcional y pago; al publicar llama a onPublished. */
@Composable
fun ConfirmScreen(
  onBack: () -> Unit,
  onPublished: (requestId: Long) -> Unit,
  onAddStop: () -> Unit,
) {
  // The container is read once here and shared by the view-model factory, the first-ride discount
  // lookup and the promo field below, so all three talk to the same api.
  val container = appContainer()
  // The factory lambda is remembered per container so it is not rebuilt on every recomposition;
  // viewModel only calls it when no ConfirmViewModel exists yet for the current store owner.
  val initializer: CreationExtras.() -> ConfirmViewModel =
    remember(container) { { ConfirmViewModel(container) } }
  val vm: ConfirmViewModel = viewModel(initializer = initializer)
  // Collection pauses while the lifecycle is below STARTED, so the sheet does not react to state
  // changes while the screen is in the background.
  val state by vm.state.collectAsStateWithLifecycle()
  // Descuento de primer viaje: solo informativo.
  val firstRideDiscount = rememberFirstRideDiscount(container.api)

  // The effect restarts every time createdRequestId changes, and a null id does nothing. For a
  // non-null id the view model is told it was consumed before onPublished navigates away with that
  // id.
  LaunchedEffect(state.createdRequestId) {
    state.createdRequestId?.let { id ->
      vm.consumeCreated()
      onPublished(id)
    }
  }

  // This inset links two parts: trackSheet on the sheet Surface measures it, and sheetPadding
  // turns that into map padding. The map always keeps 60dp on top and at least 360dp at the
  // bottom, so the route stays clear of the back button and the sheet.
  val sheet = rememberSheetInset()
  // Children are drawn in order, so the map sits underneath and the back button and the sheet
  // float above it.
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    // Origin, destination and stops are turned from draft coordinates into LatLng. A missing
    // origin or destination is passed as null, and the polyline only appears once a quote exists.
    RouteMap(
      origin = state.draft.origin?.let { LatLng(it.lat, it.lng) },
      destination = state.draft.destination?.let { LatLng(it.lat, it.lng) },
      polyline = state.quote?.routePolyline,
      stops = state.draft.stops.map { LatLng(it.lat, it.lng) },
      modifier = Modifier.fillMaxSize(),
      contentPadding = sheet.sheetPadding(top = 60.dp, fallback = 360.dp),
    )
    // Round back button drawn below the status bar; its icon description is the only label screen
    // readers get for it.
    Surface(
      onClick = onBack,
      shape = MaterialTheme.shapes.extraLarge,
      shadowElevation = 4.dp,
      modifier = Modifier.statusBarsPadding().padding(16.dp).size(48.dp),
    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Atrás") }

    // The sheet is pinned to the bottom and capped at 560dp, and inside it only the upper column
    // scrolls.
    Surface(
      modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().heightIn(max = 560.dp)
        .trackSheet(sheet),
      shape = MaterialTheme.shapes.extraLarge,
      shadowElevation = 16.dp,
    ) {
      // Navigation-bar and keyboard insets are applied to the whole sheet column, so the fixed
      // footer rises above the keyboard while the weighted section above shrinks and scrolls.
      Column(
        Modifier.navigationBarsPadding().imePadding(),
      ) {
        // Sección scrolleable: si el teclado o una lista larga de categorías no entran,
        // se hace scroll aquí y los botones del pie quedan siempre visibles.
        Column(
          Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 20.dp, end = 20.dp),
          verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
          // Resumen del paquete (si hay) y ruta con paradas.
          state.draft.parcel?.let { parcel ->
            Text("Encomienda para ${parcel.recipientName}", fontWeight = FontWeight.SemiBold,
              style = MaterialTheme.typography.titleMedium)
            // Qué viaja y su tamaño.
            Text("${parcelSizeLabel(parcel.size)} · ${parcel.description}",
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              style = MaterialTheme.typography.bodyMedium)
          }
          // Blank addresses are shown when origin or destination is missing. A stop's removal goes
          // directly to the view model.
          RouteSummary(
            originAddress = state.draft.origin?.address.orEmpty(),
            destinationAddress = state.draft.destination?.address.orEmpty(),
            stops = state.draft.stops.map { it.address },
            onRemoveStop = vm::removeStop,
          )
          // Paradas intermedias.
          if (state.draft.parcel == null && state.draft.stops.size < MAX_STOPS) {
            // The button only appears for non-parcel trips with fewer than two stops. With no
            // stops it reads "Agregar parada", with one it reads "Agregar otra parada", and with
            // two it disappears.
            TextButton(onClick = onAddStop, contentPadding = PaddingValues(horizontal = 0.dp)) {
              Icon(Icons.Filled.Add, null)
              Spacer(Modifier.width(6.dp))
              Text(if (state.draft.stops.isEmpty()) "Agregar parada" else "Agregar otra parada")
            }
          }

          // While loading, one LoadingBox replaces the categories, quote, payment, promo and
          // comment fields. The footer button stays visible.
          if (state.loading) {
            LoadingBox()
          } else {
            // categoría
            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
              // Items are keyed by category id, so a tile keeps its state when the list is
              // reordered or refreshed.
              items(state.categories, key = { it.id }) { cat ->
                // Asientos solo en categorías de pasaje compartido.
                val detail = if (cat.carriesPassengers && cat.seats > 1)
                  "máx ${seatsLabel(cat.seats)}" else null
                // The detail line is only built for passenger categories with more than one
                // seat. For example, seats 4 gives "máx 4 asientos", while every other category
                // passes null and shows no third line.
                CategoryTile(
                  name = cat.name,
                  code = cat.code,
                  detail = detail,
                  selected = state.categoryId == cat.id,
                  onClick = { vm.selectCategory(cat.id) },
                )
              }
            }

            // Distance, fare editor and disclaimer only show once a quote exists. Before that, the
            // sheet goes directly from categories to payment.
            state.quote?.let { q ->
              Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                  "${distanceLabel(q.distanceM)} · ${durationLabel(q.durationS)}",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium,
                )
                // When the quote marks the route as approximate, a suffix is added after the
                // distance and duration.
                if (q.routeIsApproximate) {
                  Text("  (aproximado)", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                }
              }

              // cuánto pagas (tarifa propuesta)
              Surface(
                shape = MaterialTheme.shapes.large,
                color = MaterialTheme.colorScheme.surfaceVariant,
              ) {
                Column(
                  Modifier.fillMaxWidth().padding(16.dp),
                  horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                  Text("¿Cuánto quieres pagar?", fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium)
                  Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each step button changes the price by 0.50 in the view model. The text field
                    // only shows priceText and passes raw keystrokes to onPrice, so parsing
                    // and limits are left to the view model.
                    StepButton(Icons.Filled.Remove, "Bajar S/ 0.50") { vm.stepPrice(-0.5) }
                    RumboTextField(
                      value = state.priceText,
                      onValueChange = vm::onPrice,
                      prefix = { Text("S/ ", fontWeight = FontWeight.ExtraBold) },
                      textStyle = TextStyle(
                        fontSize = 34.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center),
                      modifier = Modifier.width(190.dp).padding(horizontal = 8.dp),
                      singleLine = true,
                      keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                      colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                      ),
                    )
                    StepButton(Icons.Filled.Add, "Subir S/ 0.50") { vm.stepPrice(+0.5) }
                  }
                  // A price error takes the place of the reference-fare hint and turns red. When
                  // there is no error, the quote's reference fare is shown in soles.
                  val error = state.priceError
                  Text(
                    text = error ?: "Tarifa de referencia: ${soles(q.referenceFare)}",
                    color = if (error != null) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                  )
                }
              }
              // Aligned to the top so the info icon sits on the first line when the disclaimer
              // wraps.
              Row(verticalAlignment = Alignment.Top) {
                Icon(Icons.Outlined.Info, null, modifier = Modifier.size(16.dp),
                  tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.width(6.dp))
                Text(q.disclaimer, color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.labelMedium)
              }
            }

            // método de pago
            Text("Pago", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
              // The payment codes are fixed here; each chip shows the label for its code and is
              // selected when state.paymentMethod equals that code.
              listOf("cash", "yape", "plin").forEach { method ->
                BrandChip(paymentLabel(method), state.paymentMethod == method, onClick = {
                  vm.onPayment(method)
                })
              }
            }

            // The promo field gets the current price and applied promo so it can show them, and
            // code changes go back to the view model.
            PromoCodeField(container.api, state.price, state.promo, vm::setPromo)

            // The placeholder example changes depending on whether the draft carries a parcel, and
            // the field is limited to two lines.
            RumboTextField(
              value = state.comment, onValueChange = vm::onComment,
              modifier = Modifier.fillMaxWidth(),
              label = { Text("Comentario (opcional)") },
              placeholder = {
                Text(if (state.draft.parcel != null) "Ej.: es frágil, entregar en la tienda"
                     else "Ej.: llevo una maleta, portón verde")
              },
              maxLines = 2,
            )
          }
        }

        // Pie fijo: errores + descuento + botón siempre visibles.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
          // La acción del aviso solo aparece si no hay cotización y ya no se está cargando.
          ErrorBanner(
            message = state.error,
            onDismiss = vm::dismissError.takeIf { state.quote == null && !state.loading },
          )
          // The discount banner is told whether a promo is already applied, along with the current
          // price.
          FirstRideDiscountBanner(
            percent = firstRideDiscount, price = state.price, hasPromoCode = state.promo != null,
          )
          // The label changes with the parcel flag and adds the price when one is set. For
          // example, a price of 12.5 gives "Buscar conductor" followed by " · " and soles(12.5),
          // while a null price leaves only "Buscar conductor". The spinner shows during both
          // quoting and submitting.
          PrimaryButton(
            text = (if (state.draft.parcel != null) "Enviar encomienda" else "Buscar conductor") +
              (state.price?.let { " · ${soles(it)}" } ?: ""),
            onClick = vm::submit,
            enabled = state.canSubmit,
            loading = state.submitting || state.quoting,
          )
        }
      }
    }
  }
}

/** Tarjeta de categoría: un ítem seleccionable que anuncia su estado de selección. */
@Composable
private fun CategoryTile(
  name: String,
  code: String,
  detail: String?,
  selected: Boolean,
  onClick: () -> Unit,
) {
  // The brand's action colors mark the selected tile; unselected tiles use the theme's
  // surface-variant colors.
  val brand = LocalBrand.current
  // Selection is shown by the swapped colors and also set as a semantics property, so
  // accessibility services can announce it.
  Surface(
    onClick = onClick,
    shape = MaterialTheme.shapes.medium,
    color = if (selected) brand.action else MaterialTheme.colorScheme.surfaceVariant,
    contentColor = if (selected) brand.onAction else MaterialTheme.colorScheme.onSurface,
    modifier = Modifier.width(116.dp).heightIn(min = 104.dp)
      .semantics { this.selected = selected },
  ) {
    Column(Modifier.padding(12.dp)) {
      Icon(vehicleIcon(code), contentDescription = null,
        modifier = Modifier.size(28.dp))
      Spacer(Modifier.height(6.dp))
      // Requiring exactly two lines gives one-line and two-line names the same height, so tiles in
      // the row line up.
      Text(name, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge, maxLines = 2, minLines = 2)
      // The seat line is optional; when detail is null the tile ends after the name.
      detail?.let {
        Text(it, style = MaterialTheme.typography.labelSmall)
      }
    }
  }
}

/**
 * Round 52dp button used for the price steps. Its description becomes the icon's content
 * description, which is the only spoken label the button has.
 */
@Composable
private fun StepButton(icon: ImageVector, description: String, onClick: () -> Unit) {
  Surface(
    onClick = onClick,
    shape = CircleShape,
    color = MaterialTheme.colorScheme.surface,
    shadowElevation = 1.dp,
    modifier = Modifier.size(52.dp),
  ) {
    // The box centers the icon inside the circular surface.
    Box(contentAlignment = Alignment.Center) { Icon(icon, description) }
  }
}

/** "1 pasajero" o "N asientos". */
private fun seatsLabel(seats: Int): String =
  if (seats == 1) "1 pasajero" else "$seats asientos"
