/*
 * Shows the admin web panel in a plain WebView with JavaScript on. AdminHome opens it with the
 * panel URL; webRoot turns the API base URL into the site root the panel paths hang from.
 */
package pe.ixdetec.core.admin

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** Panel web de administración. */
class AdminActivity : ComponentActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            // Links inside the panel stay in this view instead of opening a browser.
            webViewClient = WebViewClient()
        }
        setContentView(web)
        intent.getStringExtra(EXTRA_URL)?.let { web.loadUrl(it) }
    }

    companion object {
        private const val EXTRA_URL = "url"

        fun open(context: Context, url: String) {
            context.startActivity(Intent(context, AdminActivity::class.java).putExtra(EXTRA_URL, url))
        }

        /** "https://host/api/v1/" → "https://host": la raíz del sitio, sin barra final. */
        fun webRoot(baseUrl: String): String =
            baseUrl.trimEnd('/').removeSuffix("api/v1").trimEnd('/')
    }
}
