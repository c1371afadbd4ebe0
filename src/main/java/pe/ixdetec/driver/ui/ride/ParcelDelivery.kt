/*
 * Shows a parcel's details in two Compose layouts and runs the dialog that confirms a parcel
 * delivery. ParcelRequestLine and ParcelPanel build the same header from parcelSizeLabel and
 * formatKg; the panel adds the recipient and a dial button. DeliverDialog keeps the typed code and
 * the photo URIs in saved state, and starts the camera on a new cache file from newPhotoUri. It
 * passes the code and photo to onDeliver only once both exist, and it blocks dismissal while
 * sending is true.
 */
package pe.ixdetec.driver.ui.ride

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import pe.ixdetec.core.data.model.ParcelInfo
import pe.ixdetec.core.ui.components.ErrorBanner
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.util.parcelPayerLabel
import pe.ixdetec.core.util.parcelSizeLabel

/**
 * Compact two-line summary: the header on top, then the description and the payer below.
 */
@Composable
fun ParcelRequestLine(parcel: ParcelInfo) {
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.small) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Inventory2, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Column {
                // When weightKg is null, the let yields null and orEmpty drops the whole weight
                // segment, so only the size label follows "Encomienda". A weight of 2.0 appends "
                // · 2 kg".
                Text(
                    "Encomienda · ${parcelSizeLabel(parcel.size)}${parcel.weightKg?.let { " · ${formatKg(it)}" }.orEmpty()}",
                    style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold,
                )
                // The payer label is lowercased so it reads as part of the sentence after the
                // description.
                Text(
                    "${parcel.description} · ${parcelPayerLabel(parcel.payer).lowercase()}",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * Fuller card for the delivery screen. Rows for the recipient name and the call button appear only
 * when those fields are non-null.
 */
@Composable
fun ParcelPanel(parcel: ParcelInfo) {
    val context = LocalContext.current
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, shape = MaterialTheme.shapes.large) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.Inventory2, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(
                    "Encomienda · ${parcelSizeLabel(parcel.size)}${parcel.weightKg?.let { " · ${formatKg(it)}" }.orEmpty()}",
                    style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold,
                )
            }
            Text(parcel.description, style = MaterialTheme.typography.bodyMedium)
            parcel.recipientName?.let {
                Text("Entregar a $it", style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            }
            Text(parcelPayerLabel(parcel.payer), style = MaterialTheme.typography.bodyMedium)
            // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call
            // to the user. The phone string is inserted into the tel: URI as it is.
            parcel.recipientPhone?.let { phone ->
                FilledTonalButton(
                    onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))) },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    Icon(Icons.Outlined.Call, contentDescription = null)
                    Spacer(Modifier.width(6.dp))
                    Text("Llamar a la persona que recibe")
                }
            }
        }
    }
}

/**
 * attemptsLeft and recipient are optional and only change the hint texts. sending disables cancel
 * and dismissal and shows loading on the confirm button.
 */
@Composable
fun DeliverDialog(
    attemptsLeft: Int?,
    recipient: String?,
    sending: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onDeliver: (code: String, photo: Uri) -> Unit,
) {
    var code by rememberSaveable { mutableStateOf("") }
    // Photo URIs are kept as strings. pending holds the capture in progress and photo holds the
    // last capture the camera reported as successful.
    var photo by rememberSaveable { mutableStateOf<String?>(null) }
    var pending by rememberSaveable { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // TakePicture reports true only when the camera saved an image to the given URI. Only then is
    // pending promoted to photo, so a cancelled capture leaves photo unchanged.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) photo = pending
    }
    // Confirm is enabled only with exactly four digits and a photo. photo is copied to a local val
    // so the null check and Uri.parse use the same value.
    AlertDialog(
        onDismissRequest = { if (!sending) onDismiss() },
        confirmButton = {
            val uri = photo
            PrimaryButton(
                "Confirmar entrega",
                enabled = code.length == 4 && uri != null,
                loading = sending,
                onClick = { if (uri != null) onDeliver(code, Uri.parse(uri)) },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !sending) { Text("Cancelar") }
        },
        title = { Text("Entregar encomienda") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Pídele a ${recipient ?: "quien recibe"} el código de 4 dígitos.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Input is cleaned on every change: non-digits are dropped and the result is
                // capped at four characters. For example, pasting "12a345" gives "1234". The
                // attempts hint appears only when attemptsLeft is non-null.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.filter(Char::isDigit).take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = 8.sp, textAlign = TextAlign.Center),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    label = { Text("Código") },
                    supportingText = { attemptsLeft?.let { Text("Intentos disponibles: $it") } },
                )
                // Until a photo is confirmed, the capture button is shown. After that, a status
                // row with a retake action replaces it.
                if (photo == null) {
                    OutlinedButton(
                        onClick = {
                            val uri = newPhotoUri(context, photo)
                            pending = uri.toString()
                            camera.launch(uri)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    ) {
                        Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text("Tomar foto de entrega (obligatoria)")
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Text("Foto lista", color = MaterialTheme.colorScheme.primary, modifier = Modifier.weight(1f))
                        // Retaking uses the same flow as the first capture: pending gets a new
                        // URI, and photo changes only if the new capture succeeds.
                        TextButton(onClick = {
                            val uri = newPhotoUri(context, photo)
                            pending = uri.toString()
                            camera.launch(uri)
                        }) { Text("Repetir") }
                    }
                }
                // Shows the error passed in by the caller.
                ErrorBanner(error)
            }
        },
    )
}

// Clears earlier captures but the confirmed [photo], which a cancelled retake leaves in use.
private fun newPhotoUri(context: Context, photo: String?): Uri {
    // mkdirs runs first so the directory exists. listFiles can return null, for example when the
    // path is not a directory, hence the safe call.
    val dir = File(context.cacheDir, "delivery").apply {
        mkdirs()
        listFiles()?.forEach { if (photo?.endsWith("/${it.name}") != true) it.delete() }
    }
    // The millisecond timestamp gives each capture its own file name and therefore its own URI.
    val file = File(dir, "entrega-${System.currentTimeMillis()}.jpg")
    // The URI is built through the app's FileProvider so the camera app can write to the file.
    // getUriForFile throws if the provider's configured paths do not cover the cache "delivery"
    // directory.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * Whole weights drop the decimal part and other weights keep it: 3.0 becomes "3 kg" and 2.5
 * becomes "2.5 kg".
 */
private fun formatKg(kg: Double): String =
    "${if (kg % 1.0 == 0.0) kg.toInt() else kg} kg"
