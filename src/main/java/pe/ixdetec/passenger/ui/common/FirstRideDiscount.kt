/*
 * Loads the passenger's first-ride discount percentage from the profile and shows it as a banner.
 * rememberFirstRideDiscount starts at null and recomposes callers once api.me() answers.
 * FirstRideDiscountBanner takes that value, an optional quote price and the promo-code flag, and
 * draws nothing unless a positive percent applies without a code.
 */
package pe.ixdetec.passenger.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Celebration
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.util.soles

/**
 * Descuento de primer viaje del pasajero, leído del perfil (`firstRideDiscountPercent`).
 * null mientras carga o ante error; la UI solo muestra el banner cuando hay un valor
 * mayor que 0.
 */
@Composable
fun rememberFirstRideDiscount(api: RumboApi): Double? =
    produceState<Double?>(null) {
        // Failures become null through getOrNull, so an error looks the same as still loading.
        // With no keys, the request runs once while this stays in composition.
        value = apiCall { api.me() }.getOrNull()?.firstRideDiscountPercent
    }.value

/**
 * Banner sugerido. Solo se muestra si hay un porcentaje elegible y el pasajero NO tiene
 * ya un código propio. [price] es el precio bruto de la cotización; si se da, se calcula
 * el monto a pagar con el descuento redondeado al céntimo.
 */
@Composable
fun FirstRideDiscountBanner(
    percent: Double?,
    price: Double?,
    hasPromoCode: Boolean,
    modifier: Modifier = Modifier,
) {
    // The early return emits no UI at all, so the modifier's padding or spacing disappears too.
    if (percent == null || percent <= 0.0 || hasPromoCode) return
    // Whole percentages drop the decimal: 10.0 prints "10 %", while 12.5 prints "12.5 %".
    val label = "${if (percent % 1.0 == 0.0) percent.toInt() else percent} %"
    // The discount is rounded to the cent before subtracting: with percent 15 and price 12.34,
    // round(185.1) = 185 gives 1.85, so the passenger pays 10.49. With no price the suffix is
    // empty.
    val pay = price
        ?.let { " · pagarás " + soles(it - Math.round(percent * it) / 100.0) }
        .orEmpty()
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Celebration, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(10.dp))
            Text("Tu primer viaje tiene $label de descuento$pay", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
