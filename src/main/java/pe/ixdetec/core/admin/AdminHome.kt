/*
 * Admin entry screen that asks the server for a link to the web panel and opens it in
 * AdminActivity, building the URL from the client's base URL and the returned path. When first
 * composed, one effect checks through me() that the user is still an admin, saving "passenger"
 * mode and leaving if not, then opens the panel once. A second effect listens for session expiry.
 * Local state holds the loaded user, an in-flight flag that blocks repeated opens, and the last
 * error message; sign-out and expiry both clear the session before calling onSignedOut.
 */
package pe.ixdetec.core.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.ApiClient
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton

/**
 * Entrada de administración. Pide al servidor un link al panel web y lo abre.
 */
@Composable
fun AdminHome(client: ApiClient, session: SessionStore, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val cs = MaterialTheme.colorScheme

    var user by remember { mutableStateOf<UserDto?>(null) }
    var opening by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var autoOpened by rememberSaveable { mutableStateOf(false) }

    fun signOut() {
        scope.launch {
            // The logout result is ignored, so the session is cleared and onSignedOut runs whether
            // or not the call succeeds.
            apiCall { client.api.logout() }
            session.clear()
            onSignedOut()
        }
    }

    fun openPanel() {
        // While a request is in flight, further calls return at once, so a button tap during the
        // automatic open cannot start a second request.
        if (opening) return
        opening = true
        // Clearing the error at the start of each attempt makes a stale message disappear when the
        // user retries.
        error = null
        scope.launch {
            // On success the URL is webRoot(baseUrl) + "/" + path, so a returned path "abc" opens
            // "<webRoot>/abc". On failure a null exception message falls back to the fixed Spanish
            // text.
            apiCall { client.api.adminPanelLink() }
                .onSuccess { AdminActivity.open(context, AdminActivity.webRoot(client.baseUrl) + "/" + it.path) }
                .onFailure { error = it.message ?: "No se pudo abrir el panel." }
            // This runs after either outcome, which lets the button start another attempt.
            opening = false
        }
    }

    // Si la sesión expira, limpiar la sesión y salir.
    LaunchedEffect(Unit) {
        client.sessionExpired.collect {
            session.clear()
            onSignedOut()
        }
    }

    // Verificar que siga siendo admin; si ya no, volver al modo pasajero.
    LaunchedEffect(Unit) {
        // With getOrNull a failed me() call leaves user null and changes no mode, and the code
        // still falls through to the automatic open below; a user who is no longer admin doesn't.
        apiCall { client.api.me() }.getOrNull()?.let { u ->
            if (u.isAdmin) user = u else {
                session.saveMode("passenger")
                onSignedOut()
                return@LaunchedEffect
            }
        }
        // Abrir el panel una sola vez al entrar. Queda en `rememberSaveable`
        // para que al volver del panel no se reabra solo (el botón "Abrir
        // panel" sigue disponible).
        if (!autoOpened) {
            autoOpened = true
            // Because it follows the awaited me() call in the same effect, the automatic open only
            // starts after the admin check has returned.
            openPanel()
        }
    }

    Box(Modifier.fillMaxSize().background(cs.background).statusBarsPadding().navigationBarsPadding()) {
        Column(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Surface(modifier = Modifier.size(88.dp), shape = CircleShape, color = cs.primaryContainer) {}
            Spacer(Modifier.height(8.dp))
            Text("Modo administrador", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold)
            // The name and details appear only once me() has returned an admin. listOfNotNull
            // drops a missing role or email, so a null role leaves just the email with no
            // separator.
            user?.let { u ->
                Text(u.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    listOfNotNull(u.adminRole, u.email).joinToString(" · "),
                    style = MaterialTheme.typography.bodyMedium,
                    color = cs.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
            }
            Text(
                "Las secciones del panel web que permite tu rol: conductores, viajes, reclamos, cartera, configuración…",
                style = MaterialTheme.typography.bodyMedium,
                color = cs.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            ErrorBanner(error)
            // The loading state follows the same flag that openPanel uses to block repeated
            // requests.
            PrimaryButton("Abrir panel", loading = opening, onClick = { openPanel() })
            TextButton(onClick = { signOut() }) { Text("Cerrar sesión") }
        }
    }
}
