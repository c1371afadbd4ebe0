/*
 * Keeps the backend's brand icon in a PNG file under filesDir and in a shared state flow. refresh
 * first fills the flow from disk if it is empty, then asks the API. If there is no custom icon,
 * the file, the stored url and the flow are cleared. A new url is downloaded, written to disk,
 * recorded, then published.
 */
package pe.ixdetec.core.ui.components

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.api.RumboApi

/**
 * Caches the brand icon served by the backend, both on disk and in [bitmap].
 */
object BrandIcon {
    /** null = show the fallback */
    val bitmap = MutableStateFlow<Bitmap?>(null)

    internal fun file(context: Context) = File(context.filesDir, "brand-icon.png")
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("brand", Context.MODE_PRIVATE)

    suspend fun refresh(context: Context, api: RumboApi) {
        val app = context.applicationContext

        // Reading from disk happens first, so an icon that is already stored shows even when the
        // API call fails.
        if (bitmap.value == null) {
            bitmap.value = withContext(Dispatchers.IO) {
                BitmapFactory.decodeFile(file(app).path)
            }
        }

        val brand = apiCall { api.brand() }.getOrNull() ?: return
        // Prefers the large url. A brand that is not custom yields null even if it has urls.
        val url = if (brand.custom) brand.iconLargeUrl ?: brand.iconUrl else null

        if (url == null) {
            // No custom icon -> drop the cached one.
            withContext(Dispatchers.IO) { file(app).delete() }
            prefs(app).edit().remove("url").apply()
            bitmap.value = null
            return
        }

        // The download is skipped only when the url matches and a bitmap is loaded, so a missing
        // file with the same url is fetched again.
        if (url == prefs(app).getString("url", null) && bitmap.value != null) return

        val fresh = AvatarLoader.load(url) ?: return
        withContext(Dispatchers.IO) {
            file(app).outputStream().use { fresh.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        prefs(app).edit().putString("url", url).apply()
        bitmap.value = fresh
    }
}
