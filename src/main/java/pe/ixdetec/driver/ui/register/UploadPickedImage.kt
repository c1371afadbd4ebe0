/*
 * Compresses the image at uri into JPEG bytes, then passes them with type to the upload callback.
 */
package pe.ixdetec.driver.ui.register

import android.content.Context
import android.net.Uri
import pe.ixdetec.core.util.ImageCompressor

private suspend fun uploadPickedImage(
    upload: (String, ByteArray) -> Unit, type: String, context: Context, uri: Uri
) {
    val bytes = ImageCompressor.toJpeg(context, uri)
    upload(type, bytes)
}
