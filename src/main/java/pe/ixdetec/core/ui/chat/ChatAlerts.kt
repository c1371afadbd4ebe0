/*
 * Chat affordances for the ride screens: the chat icon with an unread badge, the banner that
 * announces new messages, the first name used in those texts, and a short alert sound.
 */
package pe.ixdetec.core.ui.chat

import android.content.Context
import android.media.RingtoneManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.theme.LocalBrand

/** Icono con un globo de no leídos; sin globo en 0. Más de 9 se muestra "9+". */
@Composable
fun ChatIconWithBadge(icon: ImageVector, count: Int, modifier: Modifier = Modifier) {
    BadgedBox(
        badge = { if (count > 0) Badge { Text(if (count > 9) "9+" else "$count") } },
        modifier = modifier,
    ) {
        Icon(icon, contentDescription = null)
    }
}

/** Aviso de mensajes nuevos; no se muestra con [unreadMessages] en 0. Tocarlo abre el chat. */
@Composable
fun NewMessageBanner(
    unreadMessages: Int,
    lastUnread: String?,
    senderName: String,
    onOpenChat: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (unreadMessages <= 0) return
    val brand = LocalBrand.current
    Surface(
        onClick = onOpenChat,
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = brand.action,
        contentColor = brand.onAction,
        shadowElevation = 6.dp,
    ) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            ChatIconWithBadge(Icons.AutoMirrored.Outlined.Chat, unreadMessages)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (unreadMessages == 1) "Nuevo mensaje de $senderName" else "$unreadMessages mensajes nuevos de $senderName",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                lastUnread?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

/** Primer nombre de [name], o [fallback] si no hay nombre. */
fun firstNameOf(name: String?, fallback: String): String =
    name?.trim()?.split(" ")?.firstOrNull { it.isNotBlank() } ?: fallback

/** Suena una vez el tono de notificación del sistema. */
fun playAlert(context: Context) {
    val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    RingtoneManager.getRingtone(context.applicationContext, uri)?.play()
}
