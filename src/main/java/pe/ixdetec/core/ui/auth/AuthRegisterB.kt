/*
 * A second no-argument callback bound to the model that calls AuthViewModel.register; invoke
 * throws unless the model is an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthRegisterB(
    model: Any,
) : FunctionReferenceImpl(
    0,
    model,
    AuthViewModel::class.java,
    "register",
    "register()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (this.receiver as AuthViewModel).register()
    }
}
