/*
 * Fetches a Google ID token for the model; a null token is dropped, and any thrown error's message
 * goes to showError.
 */
package pe.ixdetec.core.ui.auth

import android.content.Context

suspend fun signInWithGoogle(
    context: Context,
    vm: AuthViewModel,
) {
    runCatching { GoogleSignIn.requestIdToken(context) }
        .onSuccess { token -> token?.let { vm.onGoogleToken(it) } }
        .onFailure { e -> vm.showError(e.message) }
}
