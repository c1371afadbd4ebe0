/*
 * Gets a Google ID token, then passes it with the typed confirmation text, the state holders and
 * onDeleted to deleteAccount.
 */
package pe.ixdetec.core.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.model.DeleteAccountBody
import pe.ixdetec.core.data.session.SessionStore
import pe.ixdetec.core.ui.auth.GoogleSignIn

private suspend fun confirmAccountDeletion(
    context: Context,
    confirm: MutableState<String>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: RumboApi,
    session: SessionStore,
    onDeleted: () -> Unit,
    step: MutableState<Int>,
    error: MutableState<String?>,
) {
    // An exception from the token request is caught, and its message goes to error.
    runCatching { GoogleSignIn.requestIdToken(context) }
        .onSuccess { token ->
            token?.let {
                deleteAccount(scope, busy, api, session, onDeleted, step, error, DeleteAccountBody(confirm.value, idToken = it))
            }
        }
        .onFailure { error.value = it.message }
}
