/*
 * The whole sign-in form as one immutable value: the current mode, the typed fields, the loading,
 * error and info messages, the pending Google id token and the done flag. The can* flags say when
 * each form may be sent.
 */
package pe.ixdetec.core.ui.auth

data class AuthState(
    val mode: Mode = Mode.LOGIN,
    val name: String = "",
    val email: String = "",
    /** Dígitos y espacios del celular, p. ej. "987 654 321". */
    val phoneDigits: String = "",
    val password: String = "",
    val terms: Boolean = false,
    val loading: Boolean = false,
    val error: String? = null,
    val info: String? = null,
    /** Token de Google guardado mientras se completa el perfil. */
    val googleIdToken: String? = null,
    val done: Boolean = false,
) {
    enum class Mode { LOGIN, REGISTER, FORGOT, GOOGLE_PROFILE }

    /** Celular de 9 dígitos, sin contar los espacios. */
    private val phoneOk: Boolean get() = phoneDigits.count { it.isDigit() } == 9

    val canLogin: Boolean get() = email.isNotBlank() && password.isNotBlank()

    val canRegister: Boolean
        get() = name.isNotBlank() && email.isNotBlank() && phoneOk && password.isNotBlank() && terms

    val canCompleteGoogle: Boolean get() = name.isNotBlank() && phoneOk && terms
}
