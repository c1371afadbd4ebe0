/*
 * Fetches image bytes through a suspending request wrapped by apiCall, decodes them off the main
 * thread and draws either the bitmap or a fallback text. Both pieces of state are remembered per
 * key, so a new key clears them and restarts the effect. Until the load settles, nothing is drawn.
 */
package pe.ixdetec.core.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import pe.ixdetec.core.data.api.apiCall

/**
 * An image whose bytes come from a request rather than a plain URL, so it loads with
 * [apiCall] and decodes the body itself. Shows [failedText] when no image could be loaded.
 */
@Composable
fun PrivatePhoto(
    key: Any,
    load: suspend () -> ResponseBody,
    contentDescription: String,
    failedText: String,
    modifier: Modifier = Modifier,
) {
    // Keyed to key, so a new key starts from null and the previous photo is not shown for it.
    var image by remember(key) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(key) { mutableStateOf(false) }
    LaunchedEffect(key) {
        // On a failed call the getOrElse block runs instead of decoding.
        val body = apiCall { load() }.getOrElse {
            // The failure text only shows while no image is loaded.
            failed = image == null
            // Ends the effect early, leaving image untouched.
            return@LaunchedEffect
        }
        // Decoding runs on Dispatchers.IO, and use closes the body even when decodeStream throws.
        image = withContext(Dispatchers.IO) {
            body.use { BitmapFactory.decodeStream(it.byteStream())?.asImageBitmap() }
        }
        // A body that isn't an image decodes to null — treated as one that never made it.
        failed = image == null
    }

    // A local copy lets the smart cast to non-null work, which the delegated property alone does
    // not allow.
    val loaded = image
    // With no else branch, the loading state (no image, failed false) draws nothing.
    when {
        loaded != null -> Image(
            bitmap = loaded,
            contentDescription = contentDescription,
            modifier = modifier
                .fillMaxWidth()
                .height(180.dp)
                .clip(MaterialTheme.shapes.large),
            contentScale = ContentScale.Crop,
        )

        failed -> Text(
            failedText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
