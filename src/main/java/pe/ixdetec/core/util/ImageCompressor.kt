/*
 * Turns a picked or captured image into a compact JPEG for upload: the image is decoded through the
 * ContentResolver, scaled so its longer side fits maxSide (or centre-cropped to a square), and
 * compressed at quality 85. Anything unreadable yields null.
 */
package pe.ixdetec.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ImageCompressor {

    private const val QUALITY = 85
    private const val SQUARE_SIDE = 512

    /** JPEG con el lado mayor acotado a [maxSide]; null si la imagen no se puede leer. */
    suspend fun toJpeg(context: Context, uri: Uri, maxSide: Int = 1600): ByteArray? =
        withContext(Dispatchers.IO) {
            val src = decode(context, uri, maxSide, longSide = true) ?: return@withContext null
            val scale = minOf(1f, maxSide.toFloat() / maxOf(src.width, src.height))
            val out = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    src,
                    (src.width * scale).toInt().coerceAtLeast(1),
                    (src.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else src
            compress(out)
        }

    /** JPEG cuadrado (recorte centrado), para fotos de perfil; null si no se puede leer. */
    suspend fun toSquareJpeg(context: Context, uri: Uri): ByteArray? =
        withContext(Dispatchers.IO) {
            val src = decode(context, uri, SQUARE_SIDE, longSide = false) ?: return@withContext null
            val side = minOf(src.width, src.height)
            val cropped = Bitmap.createBitmap(src, (src.width - side) / 2, (src.height - side) / 2, side, side)
            val out = if (side > SQUARE_SIDE) {
                Bitmap.createScaledBitmap(cropped, SQUARE_SIDE, SQUARE_SIDE, true)
            } else cropped
            compress(out)
        }

    /**
     * Decodifica con el mayor inSampleSize que deja el lado mayor ([longSide]) o el menor en al
     * menos [target] px, para no cargar la foto completa en memoria.
     */
    private fun decode(context: Context, uri: Uri, target: Int, longSide: Boolean): Bitmap? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sample = 1
        val side = if (longSide) maxOf(bounds.outWidth, bounds.outHeight) else minOf(bounds.outWidth, bounds.outHeight)
        while (side / (sample * 2) >= target) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
    }.getOrNull()

    private fun compress(bitmap: Bitmap): ByteArray? = runCatching {
        ByteArrayOutputStream().use { out ->
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) return@runCatching null
            out.toByteArray()
        }
    }.getOrNull()
}
