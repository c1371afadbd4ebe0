/*
 * Collects a parcel shipment request: whether it stays in the city or goes to another one, who
 * receives it, what it is, its size, an optional weight and photo, and who pays. It pre-fills the
 * fields from the parcel already held in the app container's trip draft. Every recomposition
 * validates the current values. On the continue button, a valid form is written back to the draft
 * through setParcel, and then onContinue receives the city-or-intercity choice. Field errors stay
 * hidden until the first press, except the weight error, which shows as soon as the input is
 * invalid.
 */
package pe.ixdetec.passenger.ui.parcels

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.data.model.ParcelBody
import pe.ixdetec.core.ui.components.BrandChip
import pe.ixdetec.core.ui.components.PinnedStatusBar
import pe.ixdetec.core.ui.components.PrimaryButton
import pe.ixdetec.core.ui.components.RumboTextField
import pe.ixdetec.core.ui.components.ScreenHeader
import pe.ixdetec.core.ui.illustration.Scene
import pe.ixdetec.core.util.parcelSizeHint
import pe.ixdetec.core.util.parcelSizeLabel
import pe.ixdetec.core.util.parcelSizes
import pe.ixdetec.passenger.ui.common.appContainer

/**
 * Alta de encomienda: si va dentro de la ciudad o a otra, destinatario,
 * descripción, tamaño, peso aproximado, foto y quién paga.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ParcelFormScreen(onBack: () -> Unit, onContinue: (intercity: Boolean) -> Unit) {
    val container = appContainer()
    // The draft is read once, when state is first created. Later changes to the draft do not
    // refill the fields, because the remembered values win.
    val saved = container.tripDraft.state.value.parcel
    var name by rememberSaveable { mutableStateOf(saved?.recipientName ?: "") }
    var phone by rememberSaveable {
        // A leading "+51" is stripped because the field draws its own "+51" prefix and must hold
        // only the local number.
        mutableStateOf(saved?.recipientPhone?.removePrefix("+51") ?: "")
    }
    var description by rememberSaveable { mutableStateOf(saved?.description ?: "") }
    // With no saved parcel, the size defaults to "small" and the payer to "sender", so a chip is
    // always selected.
    var size by rememberSaveable { mutableStateOf(saved?.size ?: "small") }
    // A saved weight goes back to text through toString, so 2.5 shows as "2.5".
    var weight by rememberSaveable { mutableStateOf(saved?.weightKg?.toString() ?: "") }
    var payer by rememberSaveable { mutableStateOf(saved?.payer ?: "sender") }
    // Unlike the other fields, the photo uses plain remember. After the activity is recreated, it
    // is re-read from the draft instead of being restored from saved state.
    var photo by remember { mutableStateOf(container.tripDraft.state.value.parcelPhoto) }
    // This choice always starts as in-city and is never taken from the draft.
    var intercity by rememberSaveable { mutableStateOf(false) }
    // This flag becomes true on the first button press and stays true. Until then, the name, phone
    // and description errors are hidden.
    var tried by rememberSaveable { mutableStateOf(false) }

    // The field allows spaces, so "987 654 321" fits its 11-character limit and reduces here to
    // the nine digits "987654321".
    val phoneDigits = phone.filter { it.isDigit() }
    val nameError = "Escribe el nombre de quien recibe".takeIf { name.trim().length < 2 }
    val phoneError = "Celular de 9 dígitos que empiece con 9"
        .takeIf { !Regex("^9\\d{8}$").matches(phoneDigits) }
    val descError = "Cuéntale al conductor qu\u00e9 lleva".takeIf { description.trim().length < 3 }
    // A comma is accepted as the decimal mark, so "2,5" parses as 2.5. Input such as "1.2.3" or
    // "." parses to null.
    val weightValue = weight.replace(',', '.').toDoubleOrNull()
    val weightError = "Peso no v\u00e1lido"
        .takeIf { weight.isNotBlank() && (weightValue == null || weightValue <= 0.0) }
    // Validity is recomputed on every recomposition from the four error values, so the button
    // always sees the latest input.
    val valid = listOf(nameError, phoneError, descError, weightError).all { it == null }

    PinnedStatusBar {
        // imePadding together with verticalScroll lets fields near the bottom scroll above the
        // keyboard instead of hiding under it.
        Column(
            Modifier.fillMaxSize()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
        ) {
            ScreenHeader(
                "Enviar encomienda", onBack,
                subtitle = "Quien recibe le da un c\u00f3digo al conductor al entregar",
                scene = Scene.SEND,
            )
            Column(
                Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {

                Text("\u00bfA d\u00f3nde va?", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    BrandChip(
                        label = "En la ciudad",
                        selected = !intercity,
                        onClick = { intercity = false },
                    )
                    BrandChip(
                        label = "A otra ciudad",
                        selected = intercity,
                        onClick = { intercity = true },
                    )
                }
                Text(
                    if (intercity) "A otro distrito, provincia o ciudad lo lleva un taxi en auto."
                    else "Dentro de la ciudad lo lleva una moto lineal o un motokar.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Text("Quién recibe", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold)
                // Input is cut to 80 characters rather than rejected. The minimum of two non-space
                // characters is enforced by nameError.
                RumboTextField(name, { name = it.take(80) }, Modifier.fillMaxWidth(),
                    label = { Text("Nombre completo") },
                    supportingText = { if (tried && nameError != null) Text(nameError) },
                    isError = tried && nameError != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next,
                        capitalization = KeyboardCapitalization.Words),
                )
                RumboTextField(phone,
                    { phone = it.filter { c -> c.isDigit() || c == ' ' }.take(11) },
                    Modifier.fillMaxWidth(), label = { Text("Celular") },
                    prefix = { Text("+51  ") },
                    supportingText = {
                        Text(if (tried && phoneError != null) phoneError
                        else "El conductor lo llamar\u00e1 al llegar")
                    },
                    isError = tried && phoneError != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone,
                        imeAction = ImeAction.Next),
                )

                Text("Qué envías", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold)
                // Input is cut to 255 characters. At least three non-space characters are required
                // before continuing.
                RumboTextField(description, { description = it.take(255) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Descripci\u00f3n") },
                    placeholder = { Text("Ej: caja con ropa, ~3 kg") },
                    supportingText = { if (tried && descError != null) Text(descError) },
                    isError = tried && descError != null,
                    minLines = 3,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One chip is drawn for each value in parcelSizes. The selected size also
                    // picks the hint text shown below the chips.
                    parcelSizes.forEach { s ->
                        BrandChip(label = parcelSizeLabel(s), selected = size == s,
                            onClick = { size = s })
                    }
                }
                Text(parcelSizeHint(size), color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium)
                RumboTextField(weight,
                    { weight = it.filter { c -> c.isDigit() || c == '.' || c == ',' }.take(6) },
                    Modifier.fillMaxWidth(),
                    label = { Text("Peso aprox. (kg)") },
                    supportingText = { if (weightError != null) Text(weightError) },
                    isError = weightError != null,
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
                // The picked photo stays local to this screen and reaches the draft only when a
                // valid form is submitted.
                ParcelPhotoPicker(photo) { photo = it }

                Text("Quién paga", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // The payer is stored as the strings "sender" or "recipient". Any other saved
                    // value leaves both chips unselected and shows the sender hint.
                    BrandChip(label = "Yo, al entregarla", selected = payer == "sender",
                        onClick = { payer = "sender" })
                    BrandChip(label = "Quien recibe", selected = payer == "recipient",
                        onClick = { payer = "recipient" })
                }
                Text(
                    if (payer == "recipient") "El conductor cobra a quien recibe, al entregar."
                    else "Le pagas al conductor cuando recoge la encomienda.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )

                Spacer(Modifier.height(4.dp))
                // The label shows where the next step leads, matching the intercity value passed
                // to onContinue.
                PrimaryButton(
                    text = if (intercity) "Elegir ciudad y fecha" else "Elegir destino",
                    onClick = {
                        tried = true
                        if (valid) {
                            // The name and description are saved trimmed, and the phone as its
                            // bare digits without spaces or prefix. The weight is saved as the
                            // parsed value, or null when the field was left blank.
                            container.tripDraft.setParcel(
                                ParcelBody(
                                    recipientName = name.trim(),
                                    recipientPhone = phoneDigits,
                                    description = description.trim(),
                                    size = size,
                                    weightKg = weightValue,
                                    payer = payer,
                                ),
                                photo,
                            )
                            // Navigation happens only after the draft is updated, so the next
                            // screen reads the parcel just saved.
                            onContinue(intercity)
                        }
                    },
                )
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}
