/*
 * Stand-in for Google's sign-in service, which can't run here. It does not talk to Google and does
 * not build tokens: it hands over the ID token that the setting "rumbo.googleIdToken" holds, an
 * unsigned JWT "base64url(header).base64url(payload)." whose payload carries "sub", "email" and
 * "name". With no setting it returns null, as when the user backs out of the account chooser.
 */
package pe.ixdetec.core.ui.auth

import android.content.Context

object GoogleSignIn {
    /** ID token de la cuenta elegida, o null si el usuario no eligió ninguna. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun requestIdToken(context: Context): String? =
        System.getProperty("rumbo.googleIdToken")
}
