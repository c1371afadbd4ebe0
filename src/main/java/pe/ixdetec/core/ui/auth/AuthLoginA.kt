/*
 * Binds the given model into a no-argument callback that calls AuthViewModel.login; the model must
 * be an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthLoginA(
    model: Any,
) : FunctionReferenceImpl(
    0,
    model,
    AuthViewModel::class.java,
    "login",
    "login()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (this.receiver as AuthViewModel).login()
    }
}
