/*
 * Small tag with the Spanish name of a request's payment method, shown under the fare.
 */
package pe.ixdetec.driver.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.util.paymentLabel

/** Etiqueta del medio de pago: "Efectivo", "Yape", "Plin". */
@Composable
fun PaymentTag(method: String) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (method == "cash") MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.tertiaryContainer,
        contentColor = if (method == "cash") MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onTertiaryContainer,
    ) {
        Text(
            paymentLabel(method),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}
