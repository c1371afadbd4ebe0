/*
 * Binds the given model into a String callback that forwards each name to AuthViewModel.onName;
 * invoke throws unless the model is an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthOnNameA(
    model: Any,
) : FunctionReferenceImpl(
    1,
    model,
    AuthViewModel::class.java,
    "onName",
    "onName(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(name: String) {
        (this.receiver as AuthViewModel).onName(name)
    }
}
