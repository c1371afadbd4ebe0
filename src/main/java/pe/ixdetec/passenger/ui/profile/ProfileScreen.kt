/*
 * Shows the passenger's profile from ProfileViewModel: the photo editor, name and email fields
 * with a save button, saved addresses with delete, the entry to driver mode, sign out with a
 * confirmation, and account deletion. The view model's loggedOut flag and a deleted account both
 * leave through onLogout.
 */
package pe.ixdetec.passenger.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Place
import androidx.compose.material.icons.outlined.Work
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.ui.account.DeleteAccountSection
import pe.ixdetec.core.ui.account.ProfilePhotoEditor
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RumboListItem
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.components.SecondaryButton
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.passenger.ui.common.appContainer

/** Perfil del pasajero: datos, direcciones guardadas, modo conductor y sesión. */
@Composable
fun ProfileScreen(onBack: () -> Unit, onLogout: () -> Unit, onDriverMode: () -> Unit) {
    // appContainer() supplies the shared dependencies; the view model factory, the photo editor
    // and the delete-account section below all take their api or session from this one container.
    val container = appContainer()
    // The factory lambda runs only when the current ViewModelStoreOwner holds no ProfileViewModel
    // yet, so recompositions and configuration changes keep the same instance and its loaded
    // state.
    val vm: ProfileViewModel = viewModel { ProfileViewModel(container) }
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen keeps the last value it saw while it was visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // confirm is plain UI state that only decides whether the sign-out dialog shows; with remember
    // rather than rememberSaveable, an open dialog is lost on a configuration change.
    var confirm by remember { mutableStateOf(false) }

    // Keyed on loggedOut, the effect restarts only when the flag changes; the check inside keeps
    // the initial false value from navigating, so onLogout runs once per change to true rather
    // than on every recomposition.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) onLogout()
    }

    PinnedStatusBar {
        // The whole page scrolls as one column, and navigationBarsPadding keeps the last items,
        // down to account deletion, clear of the system navigation bar.
        Column(
            Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState()),
        ) {
            ScreenHeader(title = "Mi perfil", onBack = onBack,
                subtitle = "Tus datos y direcciones · toca tu foto para cambiarla",
                scene = Scene.PROFILE)
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                ErrorBanner(state.error)
                // info shows only when non-null, in the primary colour, which sets success notes
                // apart from the error banner above.
                state.info?.let {
                    Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
                }
                val user = state.user
                // A failed profile load shows the error and the rest of the page, without the photo.
                if (user == null && state.error == null) {
                    LoadingBox()
                } else {
                    // The photo row needs a user; after a failed load (user null, error set) the
                    // form below still renders with whatever name and email the state holds.
                    if (user != null) Row(verticalAlignment = Alignment.CenterVertically) {
                        // vm::onUser feeds the user returned after a photo change back into the
                        // view model, and vm::onError sends upload failures to the same banner
                        // shown above.
                        ProfilePhotoEditor(container.api, user, vm::onUser, vm::onError)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(user.name, style = MaterialTheme.typography.titleMedium)
                            // phone is optional; without it only the name shows beside the photo.
                            user.phone?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        }
                    }

                    // Datos personales
                    RumboTextField(state.name, vm::onName, Modifier.fillMaxWidth(),
                        label = { Text("Nombre") }, singleLine = true)
                    // Both fields are bound to state.name and state.email, not to user, so edits
                    // stay in the view model until vm.save sends them.
                    RumboTextField(state.email, vm::onEmail, Modifier.fillMaxWidth(),
                        label = { Text("Correo electrónico") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
                    // loading = state.saving lets the button show progress while a save runs; how
                    // repeated taps behave depends on PrimaryButton.
                    PrimaryButton("Guardar cambios", vm::save, loading = state.saving)

                    // Direcciones guardadas
                    Text("Direcciones guardadas", style = MaterialTheme.typography.titleMedium)
                    // In effect the empty message and the forEach below exclude each other: with
                    // no addresses only the message shows, otherwise only the rows.
                    if (state.addresses.isEmpty()) {
                        Text("Aún no tienes direcciones guardadas.", style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    // The row icon follows the type string: "home" and "work" get their own icons,
                    // and any other value falls back to the place icon, so a type of "gym" shows
                    // Place.
                    state.addresses.forEach { a ->
                        RumboListItem(
                            headline = a.label,
                            supporting = a.address,
                            leading = {
                                Icon(when (a.type) {
                                    "home" -> Icons.Outlined.Home
                                    "work" -> Icons.Outlined.Work
                                    else -> Icons.Outlined.Place
                                }, null)
                            },
                            trailing = {
                                IconButton(onClick = { vm.deleteAddress(a.id) }) {
                                    // Putting the label in the content description lets
                                    // accessibility services and tests tell each row's delete
                                    // button apart.
                                    Icon(Icons.Outlined.Delete, "Eliminar ${a.label}")
                                }
                            },
                        )
                    }

                    // Modo conductor
                    RumboListItem(
                        headline = "Conducir",
                        supporting = "Gana dinero llevando pasajeros y encomiendas",
                        leading = { Icon(Icons.Outlined.DirectionsCar, null, tint = LocalBrand.current.header) },
                        onClick = onDriverMode,
                    )

                    // Only opens the confirmation; nothing is logged out until it is confirmed.
                    SecondaryButton("Cerrar sesión", { confirm = true })

                    // Borrado de cuenta
                    DeleteAccountSection(api = container.api, session = container.session, onDeleted = onLogout)
                }
            }
        }
    }

    // While confirm is true the dialog shows; dismissing it or tapping Cancel only clears the
    // flag, but the confirm button clears it and calls vm.logout(), whose loggedOut flag then
    // reaches onLogout through the LaunchedEffect above.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("¿Cerrar sesión?") },
            text = { Text("Tendrás que volver a entrar para pedir viajes.") },
            confirmButton = {
                TextButton(onClick = { confirm = false; vm.logout() }) { Text("Cerrar sesión") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancelar") } },
        )
    }
}
