/*
 * Reloads the current user; on success it stores the user, blanks both password fields, moves to
 * step 2 and clears the error, and on failure it shows the message.
 */
package pe.ixdetec.core.ui.account

import androidx.compose.runtime.MutableState
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.UserDto

private suspend fun refreshAccountUser(
    api: RumboApi,
    user: MutableState<UserDto?>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    step: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    apiCall { api.me() }
        .onSuccess {
            user.value = it
            password.value = ""
            confirm.value = ""
            step.value = 2
            error.value = null
        }
        .onFailure { error.value = it.message }
    // This runs after either outcome, so busy is cleared whether the call succeeded or failed.
    busy.value = false
}
