/*
 * Holds fixed composable content for a driver welcome screen: a heading block, four benefit rows
 * and a checklist of what to have ready before registering. Each piece is a lambda stored once in
 * the object, so a caller can pass it as a content slot instead of building a new lambda on every
 * recomposition. The only shared inputs are the Material theme and LocalBrand, read when the
 * content is composed.
 */
package pe.ixdetec.driver.ui.register

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.theme.LocalBrand

internal object ComposableSingletonsDriverWelcome {
  /**
   * The ColumnScope receiver means this block can only be composed inside a Column. The subtitle
   * takes LocalBrand's onHeader color at 0.88 alpha rather than a theme color.
   */
  internal val lambda2065887845: @Composable ColumnScope.() -> Unit =
  { Text("Gana dinero conduciendo", style = MaterialTheme.typography.headlineMedium); Spacer(Modifier.size(4.dp)); Text("Con tu auto, motokar o moto, en tus propios horarios", color = LocalBrand.current.onHeader.copy(alpha = 0.88f),
          style = MaterialTheme.typography.bodyMedium) }

  internal val lambda1423219259: @Composable () -> Unit =
  { Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
      // Each Benefit call gets an outlined icon, a title and a short description, spaced 14.dp
      // apart in the order written.
      Benefit(Icons.Outlined.TouchApp, "Tú eliges tus viajes", "Ves la ruta y el precio antes de aceptar.")
      Benefit(Icons.Outlined.Sell, "Propón tu precio", "Acepta la tarifa del pasajero o envía tu contraoferta.")
      Benefit(Icons.Outlined.Schedule, "Sin horario fijo", "Te conectas y desconectas cuando quieras.")
      Benefit(Icons.Outlined.AccountBalanceWallet, "Comisión solo por viaje terminado", "Se descuenta de tu cartera, que recargas con Yape o Plin.")
    } }

  internal val lambda392682578: @Composable () -> Unit =
  { Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
      Text("Ten a mano", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
      Text("Te tomará unos minutos. Puedes subir las fotos después.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium)
      (REQUIRED_DOCUMENTS.map { it.second } + "Datos del vehículo: placa, marca, modelo y color").forEach {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
            Arrangement.Start) {
          // With a null contentDescription the check icon is decorative, so the Text beside it
          // carries the meaning.
          Icon(Icons.Outlined.CheckCircle, contentDescription = null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.primary)
          Spacer(Modifier.width(10.dp))
          Text(it, style = MaterialTheme.typography.bodyLarge)
        }
      }
    } }
}
