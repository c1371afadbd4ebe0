/*
 * A second String callback bound to the model that forwards each email to AuthViewModel.onEmail;
 * invoke throws unless the model is an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthOnEmailB(
    model: Any,
) : FunctionReferenceImpl(
    1,
    model,
    AuthViewModel::class.java,
    "onEmail",
    "onEmail(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(email: String) {
        (this.receiver as AuthViewModel).onEmail(email)
    }
}
