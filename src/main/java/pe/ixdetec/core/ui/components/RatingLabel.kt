/*
 * A star with the rating to one decimal and, when known, the number of rides.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import pe.ixdetec.core.ui.theme.RumboColors
import pe.ixdetec.core.util.tripsLabel

/** Calificación "★ 4.8 · 120 viajes". */
@Composable
fun RatingLabel(rating: Double, ridesCount: Int? = null, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.Star, contentDescription = null, tint = RumboColors.amber, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(
            "%.1f".format(Locale.US, rating),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
        if (ridesCount != null) {
            Text(
                " · ${tripsLabel(ridesCount)}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
