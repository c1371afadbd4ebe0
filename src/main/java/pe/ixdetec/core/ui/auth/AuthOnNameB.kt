/*
 * A second String callback bound to the model that forwards each name to AuthViewModel.onName; the
 * model must be an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthOnNameB(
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
