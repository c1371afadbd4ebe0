/*
 * A second String callback bound to the model that forwards each password to
 * AuthViewModel.onPassword; invoke throws unless the model is an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthOnPasswordB(
    model: Any,
) : FunctionReferenceImpl(
    1,
    model,
    AuthViewModel::class.java,
    "onPassword",
    "onPassword(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(password: String) {
        (this.receiver as AuthViewModel).onPassword(password)
    }
}
