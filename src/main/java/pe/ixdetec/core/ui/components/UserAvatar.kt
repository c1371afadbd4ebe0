/*
 * Shows a user's photo clipped to a circle when the URL yields a bitmap, and InitialsAvatar
 * otherwise. A synchronous lookup in AvatarLoader's cache seeds the state. AvatarLoader.load then
 * runs in produceState's coroutine and recomposes the avatar once it assigns a result.
 */
package pe.ixdetec.core.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Avatar del usuario: muestra la foto si hay URL y se pudo cargar y, si no, cae a
// InitialsAvatar (foto > iniciales).
@Composable
fun UserAvatar(
    name: String,
    url: String?,
    size: Dp = 48.dp,
    modifier: Modifier = Modifier,
) {
    // Si la foto ya está en el caché de AvatarLoader se usa desde el primer pintado, sin
    // pasar por las iniciales. Mientras aún falte, se muestran iniciales y la foto entra al descargar.
    val initial: Bitmap? = url?.let { AvatarLoader.cached(it) }
    // Keyed on url, so a changed URL restarts the load. The state keeps showing its current value
    // until the new result is assigned.
    val bitmap by produceState(initialValue = initial, key1 = url) {
        // A null here, from a null url or from load returning null, replaces any cached bitmap and
        // shows the initials.
        value = url?.let { AvatarLoader.load(it) }
    }
    // The value is copied to a local because a delegated property cannot be smart cast to
    // non-null.
    val image = bitmap
    if (image == null) {
        // Sin foto (o aún cargando) → iniciales del nombre.
        InitialsAvatar(name = name, size = size, modifier = modifier)
    } else {
        // Crop with the circle clip fills the square without stretching and trims non-square
        // photos.
        Image(
            bitmap = image.asImageBitmap(),
            contentDescription = "Foto de $name",
            modifier = modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}
