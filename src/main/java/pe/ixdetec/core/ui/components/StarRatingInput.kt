/*
 * Five tappable stars; tapping the n-th star reports n.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.theme.RumboColors

/** Calificación de 1 a 5 estrellas; [value] 0 = sin calificar. */
@Composable
fun StarRatingInput(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.Center) {
        for (n in 1..5) {
            IconButton(onClick = { onValueChange(n) }) {
                Icon(
                    if (n <= value) Icons.Filled.Star else Icons.Outlined.StarOutline,
                    contentDescription = "$n de 5",
                    tint = if (n <= value) RumboColors.amber else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(36.dp),
                )
            }
        }
    }
}
