/*
 * The three app buttons: PrimaryButton (filled with the brand action colour, with an optional
 * spinner while an action runs), SecondaryButton (outlined) and SoftButton (tonal). All take the
 * full width by default through the caller's modifier and share the 52 dp height.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.theme.LocalBrand

/** Botón principal. Con [loading] muestra un indicador y no acepta toques. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val brand = LocalBrand.current
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled && !loading,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.buttonColors(containerColor = brand.action, contentColor = brand.onAction),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(22.dp), color = brand.onAction, strokeWidth = 2.5.dp)
        } else {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}

/** Botón secundario, con borde. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(52.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/** Botón suave (tonal); [containerColor] cambia su fondo. */
@Composable
fun SoftButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(52.dp),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        colors = ButtonDefaults.filledTonalButtonColors(containerColor = containerColor),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}
