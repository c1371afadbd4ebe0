/*
 * The route as a short vertical list: the pickup, then each stop in order, then the destination,
 * each with a coloured dot. With `onRemoveStop`, each stop has a button that removes it.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.theme.RumboColors

/** Resumen de la ruta: origen, paradas y destino. */
@Composable
fun RouteSummary(
    originAddress: String,
    destinationAddress: String,
    modifier: Modifier = Modifier,
    stops: List<String> = emptyList(),
    onRemoveStop: ((index: Int) -> Unit)? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        RoutePoint(originAddress, MaterialTheme.colorScheme.primary, CircleShape)
        stops.forEachIndexed { i, stop ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { RoutePoint("Parada ${i + 1}: $stop", RumboColors.amber, CircleShape) }
                if (onRemoveStop != null) TextButton(onClick = { onRemoveStop(i) }) { Text("Quitar") }
            }
        }
        RoutePoint(destinationAddress, RumboColors.cancelled, RoundedCornerShape(2.dp))
    }
}

@Composable
private fun RoutePoint(text: String, color: Color, shape: Shape) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.size(10.dp).clip(shape).background(color))
        Spacer(Modifier.width(10.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}
