/*
 * Shows the driver's account page: photo and personal data, vehicle and document status, a logout
 * button with confirmation, and account deletion. An AccountViewModel is built from the driver
 * container, and its state flow is read with lifecycle awareness. Until that state holds a
 * profile, only a loading box shows under the header and error banner. Both exit paths, the view
 * model's loggedOut flag and the delete section's callback, stop DriverLocationService before
 * calling onLoggedOut.
 */
package pe.ixdetec.driver.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import pe.ixdetec.core.ui.account.DeleteAccountSection
import pe.ixdetec.core.ui.account.ProfilePhotoEditor
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.InitialsAvatar
import pe.ixdetec.core.ui.components.LoadingBox
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.RatingLabel
import pe.ixdetec.core.ui.components.RumboCard
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.components.SecondaryButton
import pe.ixdetec.core.ui.components.StatusPill
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.driver.driverContainer
import pe.ixdetec.driver.location.DriverLocationService

@Composable
fun AccountScreen(onBack: () -> Unit, onLoggedOut: () -> Unit) {
    val container = driverContainer()
    // The factory lambda runs only when no AccountViewModel exists yet for this owner, so
    // recompositions reuse the same instance and its state.
    val vm: AccountViewModel = viewModel { AccountViewModel(container) }
    val state by vm.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Held with remember, not rememberSaveable, so an open dialog is not restored after a
    // configuration change.
    var confirm by remember { mutableStateOf(false) }

    // Keyed on loggedOut, so the effect reruns only when the flag changes. The inner check is
    // still needed because the effect also runs on first composition while the flag is false.
    LaunchedEffect(state.loggedOut) {
        if (state.loggedOut) { DriverLocationService.stop(context); onLoggedOut() }
    }

    PinnedStatusBar {
        Column(
            modifier = Modifier.fillMaxSize().navigationBarsPadding()
                .verticalScroll(rememberScrollState()),
        ) {
            ScreenHeader(title = "Mi cuenta", onBack = onBack,
                subtitle = "Así te ven los pasajeros al aceptar su viaje · toca tu foto para cambiarla",
                scene = Scene.PROFILE)
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                ErrorBanner(state.error)
                val p = state.profile
                if (p == null) {
                    LoadingBox()
                } else {
                    // Foto de perfil + datos personales
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The photo editor gets vm::onUser and vm::onError so an updated user or a
                        // failure lands back in view model state. With a null user, a non-editable
                        // avatar with an empty name is drawn instead.
                        state.user?.let { ProfilePhotoEditor(container.api, it, vm::onUser, vm::onError) }
                            ?: InitialsAvatar("", 64.dp)
                        Spacer(Modifier.width(16.dp))
                        Column {
                            Text(state.user?.name ?: "", style = MaterialTheme.typography.titleMedium)
                            Text(state.user?.phone ?: "", style = MaterialTheme.typography.bodyMedium)
                            RatingLabel(p.rating, p.ridesCount)
                        }
                    }

                    // Vehículo y documentos
                    RumboCard {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // Trip-status keys are passed only to pick the pill's look:
                            // "in_progress" when approved, "searching" otherwise. The visible text
                            // is p.statusLabel.
                            StatusPill(if (p.isApproved) "in_progress" else "searching", p.statusLabel)
                            // Vehicle lines appear only when a vehicle is present, and a missing
                            // category leaves an empty name after "Placa".
                            p.vehicle?.let { v ->
                                Text("${v.brand} ${v.model} ${v.year} · ${v.color}", style = MaterialTheme.typography.bodyLarge)
                                Text("Placa ${v.plate} · ${v.category?.name ?: ""}",
                                    style = MaterialTheme.typography.bodyMedium)
                            }
                            Text("Licencia ${p.licenseNumber ?: ""} · vence ${p.licenseExpiresAt ?: ""}",
                                style = MaterialTheme.typography.labelMedium)
                            // Counts only documents whose status is exactly "approved". For
                            // example, three documents with two approved reads "Documentos: 2
                            // aprobados de 3", and an empty list reads "0 aprobados de 0".
                            val approved = p.documents.count { it.status == "approved" }
                            Text("Documentos: $approved aprobados de ${p.documents.size}",
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    Text("Para cambiar tu vehículo o documentos aprobados, contacta a soporte.",
                        style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

                    // This only opens the confirmation dialog; nothing is logged out until it is
                    // confirmed there.
                    SecondaryButton("Cerrar sesión", { confirm = true })

                    // Borrado de cuenta
                    DeleteAccountSection(api = container.api, session = container.session) {
                        DriverLocationService.stop(context)
                        onLoggedOut()
                    }
                }
            }
        }
    }

    // Every button and the dismiss request clear confirm. The confirm button then calls vm.logout,
    // whose loggedOut flag drives the effect above.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("¿Cerrar sesión?") },
            text = { Text("Tendrás que volver a entrar con tu teléfono.") },
            confirmButton = {
                TextButton(onClick = { confirm = false; vm.logout() }) { Text("Cerrar sesión") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancelar") } },
        )
    }
}
