/*
 * Shows a red button that starts a two-step dialog for deleting the account. Step 1 shows a
 * warning. Its Continue button fetches the current profile with me, and that profile decides
 * what step 2 asks for: a password, a new Google sign-in, or only the typed word. Step 2 builds a
 * DeleteAccountBody and passes it to deleteWith. On success, deleteWith clears the session,
 * forgets the push registration, closes the dialog and calls onDeleted. Both dialogs share the
 * step, busy and error state, and busy disables their buttons while a request runs.
 */
package pe.ixdetec.core.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.DeleteAccountBody
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.push.Push
import pe.ixdetec.core.ui.auth.GoogleSignIn
import pe.ixdetec.core.ui.components.RumboTextField

/** Borrar cuenta con confirmación doble. */
@Composable
fun DeleteAccountSection(
    api: RumboApi,
    session: SessionStore,
    onDeleted: () -> Unit,
) {
    // Only the values 1 and 2 render a dialog. Any other value shows just the button.
    var step by remember { mutableStateOf(0) }   // 0 = oculto, 1 = aviso, 2 = confirmar
    // Stays null until me succeeds. Step 2 is only reached after that success sets it.
    var user by remember { mutableStateOf<UserDto?>(null) }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Cómo confirma el usuario, según el perfil leído al continuar.
    val usesPassword = user?.hasPassword == true
    // Password takes priority. A user with both hasPassword and hasGoogle true confirms by
    // password. A user with neither flag, or a null user, has both values false.
    val usesGoogle = !usesPassword && user?.hasGoogle == true

    // Un intento de borrado, con el cuerpo ya decidido.
    fun deleteWith(body: DeleteAccountBody) {
        // Set before launching so the buttons turn disabled at once. It is reset after fold,
        // whichever branch ran.
        busy = true
        scope.launch {
            // On success, the session and push registration are cleared before the dialog closes
            // and onDeleted runs. On failure, the message appears in the step-2 dialog, which
            // renders error.
            apiCall { api.deleteAccount(body) }.fold(
                onSuccess = {
                    session.clear()
                    Push.forget()
                    step = 0
                    onDeleted()
                },
                onFailure = { error = it.message },
            )
            busy = false
        }
    }

    // Clears error so an old message doesn't appear in a freshly opened warning.
    TextButton(onClick = { step = 1; error = null }) {
        Text("Eliminar mi cuenta", color = MaterialTheme.colorScheme.error)
    }

    if (step == 1) {
        AlertDialog(
            onDismissRequest = { step = 0 },
            title = { Text("Eliminar tu cuenta") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Se borrar\u00e1n tus datos personales: nombre, celular, correo, direcciones guardadas, documentos y mensajes.")
                    Text(
                        "Tus viajes realizados se conservan sin datos que te identifiquen, como registro contable y para atender reclamos.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text("Esta acción no se puede deshacer.", style = MaterialTheme.typography.titleSmall)
                    // Shows the message when the me request fails.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        // Lee el perfil para saber cómo confirmar en el segundo paso.
                        busy = true
                        scope.launch {
                            // The result fills user, which usesPassword and usesGoogle read on the
                            // next composition to shape step 2.
                            apiCall { api.me() }
                                .onSuccess {
                                    user = it
                                    // Clearing both fields each time step 2 is entered keeps input
                                    // from an earlier, cancelled attempt from carrying over.
                                    password = ""
                                    confirm = ""
                                    // A warning cancelled while the profile loaded stays closed.
                                    if (step == 1) step = 2
                                    error = null
                                }
                                .onFailure { error = it.message }
                            // Runs after success or failure. On failure, the dialog stays at step
                            // 1 and shows the error.
                            busy = false
                        }
                    },
                ) { Text("Continuar", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = {
                TextButton(onClick = { step = 0 }) { Text("Cancelar") }
            },
        )
    }

    if (step == 2) {
        AlertDialog(
            onDismissRequest = { if (!busy) step = 0 },
            title = { Text("Confirma que quieres eliminar tu cuenta") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (usesPassword) {
                        // Shown only when the profile reports a password. The ready check then
                        // also requires this field to be non-empty.
                        RumboTextField(
                            value = password,
                            onValueChange = { password = it.take(72) },
                            label = { Text("Contraseña") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (usesGoogle) {
                        Text("Para confirmar, vuelve a elegir tu cuenta de Google.", style = MaterialTheme.typography.bodyMedium)
                    }
                    RumboTextField(
                        value = confirm,
                        onValueChange = { confirm = it.uppercase().take(10) },
                        label = { Text("Escribe ELIMINAR para confirmar") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Shows failures returned by deleteWith and the Google verification message.
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                val ready = !busy && confirm == "ELIMINAR" && (!usesPassword || password.isNotEmpty())
                TextButton(enabled = ready, onClick = {
                    if (usesPassword) {
                        // Reached only when ready is true, so confirm equals "ELIMINAR" and
                        // password is not empty.
                        deleteWith(DeleteAccountBody(confirm = confirm, password = password))
                    } else if (usesGoogle) {
                        scope.launch {
                            // The Google sign-in finishes before any delete request is made. Only
                            // a token passes into the body; backing out sends nothing, and an
                            // exception from the token request puts its message in error.
                            runCatching { GoogleSignIn.requestIdToken(context) }
                                .onSuccess { token -> token?.let { deleteWith(DeleteAccountBody(confirm = confirm, idToken = it)) } }
                                .onFailure { error = it.message }
                        }
                    } else {
                        // When the profile reports neither a password nor Google, only the
                        // confirmation word is sent.
                        deleteWith(DeleteAccountBody(confirm = confirm))
                    }
                }) { Text(if (usesGoogle) "Confirmar con Google" else "Eliminar definitivamente", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { step = 0 }) { Text("Cancelar") } },
        )
    }
}
