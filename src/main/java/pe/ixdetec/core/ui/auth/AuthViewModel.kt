/*
 * Holds the state of the sign-in, registration, Google sign-in and password-reset forms in one
 * StateFlow, and turns user actions into API calls launched in viewModelScope. Field setters trim
 * and cap input and clear any error. Each action sets loading, calls the API through apiCall and,
 * on success, goes through finish, which stores the token and app mode before setting done. Google
 * sign-in can take two steps: onGoogleToken keeps the id token when a profile is needed, and
 * completeGoogle resends it. Every failure reaches showError, which clears loading.
 */
package pe.ixdetec.core.ui.auth

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.ForgotPasswordBody
import pe.ixdetec.core.data.model.GoogleAuthBody
import pe.ixdetec.core.data.model.LoginBody
import pe.ixdetec.core.data.model.RegisterBody
import pe.ixdetec.core.data.session.SessionStore

/**
 * Lógica de autenticación compartida. `app` indica qué app se declara al iniciar sesión.
 */
class AuthViewModel(
    private val api: RumboApi,
    private val session: SessionStore,
    private val app: String,
) : ViewModel() {

    private val _state = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = _state

    fun onName(v: String) = _state.update { it.copy(name = v.take(80), error = null) }
    fun onEmail(v: String) = _state.update { it.copy(email = v.trim().take(120), error = null) }
    /**
     * Keeps only digits and spaces, then caps the result at 11 characters, so "987-654 321x"
     * becomes "987654 321".
     */
    fun onPhone(v: String) = _state.update { it.copy(phoneDigits = v.filter { c -> c.isDigit() || c == ' ' }.take(11), error = null) }
    fun onPassword(v: String) = _state.update { it.copy(password = v.take(72), error = null) }
    fun onTerms(v: Boolean) = _state.update { it.copy(terms = v) }
    fun showError(msg: String?) = _state.update { it.copy(loading = false, error = msg) }

    /**
     * Changing mode drops the password and any pending Google id token, so completeGoogle cannot
     * run after the user leaves the profile step.
     */
    fun switchTo(mode: AuthState.Mode) = _state.update {
        it.copy(mode = mode, password = "", googleIdToken = null, error = null, info = null)
    }

    fun login() {
        val s = _state.value
        // When the form is not ready, this returns without touching loading or error.
        if (!s.canLogin) return
        submit {
            // The token and admin flag form the pair that submit hands to finish.
            val r = api.login(LoginBody(s.email.trim(), s.password, app, getDeviceName()))
            (r.token to r.user.isAdmin)
        }
    }

    fun register() {
        val s = _state.value
        if (!s.canRegister) return
        submit {
            val r = api.register(
                RegisterBody(s.name.trim(), s.email.trim(), s.phoneDigits, s.password, true, app, getDeviceName())
            )
            (r.token to r.user.isAdmin)
        }
    }

    /** Inicia sesión con el token de Google; si falta el perfil, pasa al modo de completarlo. */
    fun onGoogleToken(idToken: String) {
        _state.update { it.copy(loading = true, error = null, info = null) }
        viewModelScope.launch {
            apiCall { api.loginWithGoogle(GoogleAuthBody(idToken, app, getDeviceName())) }
                .onSuccess { r ->
                    val token = r.token
                    when {
                        // A null user counts as non-admin, because only an explicit true grants
                        // admin.
                        token != null -> finish(token, r.user?.isAdmin == true)
                        r.needsProfile -> _state.update {
                            // The id token is kept in state because completeGoogle must send it
                            // again with the phone and name.
                            it.copy(mode = AuthState.Mode.GOOGLE_PROFILE, name = (r.name ?: "").take(80), email = r.email ?: "", googleIdToken = idToken, loading = false)
                        }
                        else -> showError("No pudimos ingresar con Google. Inténtalo nuevamente.")
                    }
                }
                .onFailure { showError(it.message) }
        }
    }

    fun completeGoogle() {
        val s = _state.value
        // With no stored id token, for example after switchTo, this does nothing.
        val idToken = s.googleIdToken ?: return
        if (!s.canCompleteGoogle) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            apiCall {
                api.loginWithGoogle(
                    GoogleAuthBody(idToken, app, getDeviceName(), s.phoneDigits, s.name.trim(), true)
                )
            }.onSuccess { r ->
                val token = r.token
                if (token != null) finish(token, r.user?.isAdmin == true)
                else showError("Vuelve a tocar «Continuar con Google» para terminar.")
            }.onFailure { showError(it.message) }
        }
    }

    /**
     * This uses the email passed in, not the email in state. onSent receives the server message
     * after it has been stored as info.
     */
    fun forgotPassword(email: String, onSent: (String) -> Unit) {
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            apiCall { api.forgotPassword(ForgotPasswordBody(email.trim())) }
                .onSuccess { r -> _state.update { it.copy(loading = false, info = r.message) }; onSent(r.message) }
                .onFailure { showError(it.message) }
        }
    }

    /**
     * Shared path for email login and registration: it clears old messages, runs the call and
     * routes the result to finish or showError.
     */
    private fun submit(call: suspend () -> Pair<String, Boolean>) {
        _state.update { it.copy(loading = true, error = null, info = null) }
        viewModelScope.launch {
            apiCall { call() }.onSuccess { (token, admin) -> finish(token, admin) }.onFailure { showError(it.message) }
        }
    }

    private suspend fun finish(token: String, admin: Boolean) {
        session.save(token)
        // An admin login forces admin mode. A non-admin login only resets a stored "admin" mode to
        // "passenger", and any other stored mode is left as it is.
        if (admin) session.saveMode("admin")
        else if (session.loadMode() == "admin") session.saveMode("passenger")
        // The password and id token are cleared once the session is saved.
        _state.update { it.copy(loading = false, password = "", googleIdToken = null, done = true) }
    }

    /**
     * Gives, for example, "Google Pixel 7", capped at 90 characters.
     */
    private fun getDeviceName(): String = (Build.MANUFACTURER + " " + Build.MODEL).take(90)
}
