/*
 * One chat bubble. Own messages sit on the right in the brand action colour; the other side's sit
 * on the left on a neutral surface. The send time goes under the text.
 */
package pe.ixdetec.core.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.data.model.MessageDto
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.timeLabel

/** Burbuja de un mensaje: los propios a la derecha, los del otro a la izquierda. */
@Composable
fun ChatMessageItem(message: MessageDto, modifier: Modifier = Modifier) {
    val brand = LocalBrand.current
    val mine = message.mine
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = RoundedCornerShape(
                topStart = 16.dp,
                topEnd = 16.dp,
                bottomStart = if (mine) 16.dp else 4.dp,
                bottomEnd = if (mine) 4.dp else 16.dp,
            ),
            color = if (mine) brand.action else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (mine) brand.onAction else MaterialTheme.colorScheme.onSurface,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(message.text, style = MaterialTheme.typography.bodyLarge)
                message.createdAt?.let {
                    Text(timeLabel(it), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }
    }
}
