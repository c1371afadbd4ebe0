/*
 * A second Boolean callback bound to the model that passes the acceptance flag to
 * AuthViewModel.onTerms; the model must be an AuthViewModel.
 */
package pe.ixdetec.core.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

private class AuthOnTermsB(
    model: Any,
) : FunctionReferenceImpl(
    1,
    model,
    AuthViewModel::class.java,
    "onTerms",
    "onTerms(Z)V",
    0,
),
    (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        (this.receiver as AuthViewModel).onTerms(accepted)
    }
}
