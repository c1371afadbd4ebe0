/*
 * Binds the given model into a no-argument callback that calls AuthViewModel.completeGoogle;
 * invoke throws unless the model is an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthCompleteGoogle(
    model: Any,
) : FunctionReferenceImpl(
    0,
    model,
    AuthViewModel::class.java,
    "completeGoogle",
    "completeGoogle()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (this.receiver as AuthViewModel).completeGoogle()
    }
}
