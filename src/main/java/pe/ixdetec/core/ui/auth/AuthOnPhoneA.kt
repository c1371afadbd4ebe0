/*
 * Binds the given model into a String callback that forwards each phone value to
 * AuthViewModel.onPhone; invoke throws unless the model is an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthOnPhoneA(
    model: Any,
) : FunctionReferenceImpl(
    1,
    model,
    AuthViewModel::class.java,
    "onPhone",
    "onPhone(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(phone: String) {
        (this.receiver as AuthViewModel).onPhone(phone)
    }
}
