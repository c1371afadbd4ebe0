/*
 * Downloads images from absolute URLs (avatars, driver photos, brand icons) with a plain OkHttp
 * client and keeps the decoded bitmaps in a small in-memory cache keyed by URL.
 */
package pe.ixdetec.core.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object AvatarLoader {

    private val http = OkHttpClient()

    /** Hasta 32 imágenes en memoria. */
    private val cache = LruCache<String, Bitmap>(32)

    /** Imagen ya descargada, o null si aún no está en memoria. */
    fun cached(url: String): Bitmap? = cache.get(url)

    /** Descarga y decodifica la imagen (o la toma de memoria); null si falla. */
    suspend fun load(url: String): Bitmap? {
        cached(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching {
                http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    resp.body?.bytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                }
            }.getOrNull()
        }?.also { cache.put(url, it) }
    }
}
