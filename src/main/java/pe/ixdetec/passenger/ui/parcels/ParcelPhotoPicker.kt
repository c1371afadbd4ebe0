/*
 * Lets the user attach an optional parcel photo from the camera or the gallery, while the caller
 * keeps the current picture. Both launchers pass their result to the local use step. It converts
 * the image in a coroutine and reports the bytes through onPhoto; the caller then passes them back
 * as photo, which drives the preview. A busy flag swaps the buttons for a spinner during
 * conversion, and any error text shows at the bottom. For the camera, the FileProvider Uri from
 * newParcelPhotoUri is saved before launch, because the capture result carries only a success
 * flag.
 */
package pe.ixdetec.passenger.ui.parcels

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import pe.ixdetec.core.util.ImageCompressor

/**
 * Parcel photo picker: optional "this is what I'm sending" picture.
 *
 * Offers camera capture and gallery selection and converts the chosen
 * image to a JPEG via [ImageCompressor] before handing it to [onPhoto]:
 *
 * - `use(uri)` → `ImageCompressor.toJpeg(context, uri, 1280)`; null → error
 *   "No pudimos leer la imagen. Intenta con otra foto."
 * - Preview via `BitmapFactory.decodeByteArray(...).asImageBitmap()`,
 *   `ContentScale.Crop`, 200.dp clipped.
 */
@Composable
fun ParcelPhotoPicker(photo: ByteArray?, onPhoto: (ByteArray?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy and error use remember, not rememberSaveable, so both reset when the screen is
    // recreated; only the pending camera Uri survives that.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Clearing error first means a retry with another image hides the old message. busy stays true
    // until the coroutine ends, whether it got bytes or null.
    fun use(uri: Uri) {
        busy = true
        error = null
        scope.launch {
            val bytes = ImageCompressor.toJpeg(context, uri, 1280)
            // On success the bytes go only to onPhoto; the preview appears once the caller feeds
            // them back as photo.
            if (bytes == null) error = "No pudimos leer la imagen. Intenta con otra foto." else onPhoto(bytes)
            busy = false
        }
    }

    // A cancelled pick delivers a null uri and is ignored, so the current photo and error stay as
    // they were.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) use(uri)
    }
    // Camera capture writes into a FileProvider content Uri. Hold the pending
    // output uri across configuration changes / process recreation, then decode
    // it like any other picked image (no separate "captured" flag needed).
    var pendingCamera by rememberSaveable { mutableStateOf<String?>(null) }
    // saved is false when the user backs out of the camera. The pending value is cleared either
    // way, so a stale Uri is never reused by a later result.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCamera?.let { Uri.parse(it) }
        pendingCamera = null
        if (saved && uri != null) use(uri)
    }
    // The Uri string is stored before launching because the TakePicture callback receives only the
    // Boolean and must look the target up again.
    fun takePhoto() {
        val uri = newParcelPhotoUri(context)
        pendingCamera = uri.toString()
        camera.launch(uri)
    }
    // ImageOnly limits the system picker to images, so videos never reach the converter.
    fun pickPhoto() = gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Foto de la encomienda (opcional)", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "Así el conductor ve qué va a llevar antes de aceptar.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Keyed on photo, so decoding reruns only when the caller passes a different array. An
        // array that won't decode gives null and falls through to the empty-state buttons.
        val preview = remember(photo) {
            photo?.let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
        }
        when {
            // busy is checked first, so during conversion the spinner replaces both the preview
            // and the buttons, and no second pick can start.
            busy -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            preview != null -> {
                Image(
                    bitmap = preview,
                    contentDescription = "Foto de la encomienda",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp).clip(MaterialTheme.shapes.large),
                )
                Row(verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { takePhoto() }) { Text("Tomar otra") }
                    TextButton(onClick = { pickPhoto() }) { Text("Elegir otra") }
                    Spacer(Modifier.weight(1f))
                    // Quitar only calls onPhoto(null); the cached capture file stays until the
                    // next takePhoto empties the folder.
                    TextButton(onClick = { onPhoto(null) }) { Text("Quitar") }
                }
            }
            else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { takePhoto() }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
                    Text("Tomar foto", fontWeight = FontWeight.Bold)
                }
                OutlinedButton(onClick = { pickPhoto() }, modifier = Modifier.weight(1f).heightIn(min = 48.dp)) {
                    Text("Elegir de galería", fontWeight = FontWeight.Bold)
                }
            }
        }
        // The message stays until the next use call clears it, even if the user removes the photo
        // in between.
        error?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }
    }
}

private fun newParcelPhotoUri(context: Context): Uri {
    val dir = File(context.cacheDir, "parcel").apply { mkdirs() }
    // Clear earlier capture files so only the newest one stays in the cache.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "encomienda-${System.currentTimeMillis()}.jpg")
    // getUriForFile needs the packageName.fileprovider authority to expose this cache subfolder.
    // The file isn't created here; the camera app writes it through the returned Uri.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
