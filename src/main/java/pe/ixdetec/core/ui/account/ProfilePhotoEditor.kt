/*
 * Shows the user's avatar as a tappable button that opens a bottom sheet for changing the profile
 * photo: pick from the gallery, take a new photo, or remove the current one. Gallery and camera
 * results both go through upload, which compresses the image and sends it as a multipart request.
 * Every server call runs through handle, which flags the busy state, clears the previous error and
 * reports either the returned user or the failure message to the caller. The camera path needs a
 * cache file whose Uri is remembered before launch and read back in the result callback.
 */
package pe.ixdetec.core.ui.account

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.semantics.Role
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import pe.ixdetec.core.data.api.RumboApi
import pe.ixdetec.core.data.api.apiCall
import pe.ixdetec.core.data.model.RemoveAvatarBody
import pe.ixdetec.core.data.model.UserDto
import pe.ixdetec.core.ui.components.UserAvatar
import pe.ixdetec.core.util.ImageCompressor

/**
 * Avatar que abre un menú para cambiar la foto de perfil: sube una imagen desde la galería o la
 * cámara, o quita la actual. Emite el [UserDto] devuelto por el servidor.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfilePhotoEditor(
    api: RumboApi,
    user: UserDto,
    onUpdated: (UserDto) -> Unit,
    onError: (String?) -> Unit,
    size: Dp = 72.dp,
    ringColor: Color = MaterialTheme.colorScheme.surface,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Kept as a String in saveable state so the target Uri survives activity recreation while the
    // camera app is in front.
    var pendingCamera by rememberSaveable { mutableStateOf<String?>(null) }

    // Sets busy and clears any shown error before launching, then resets busy after either
    // outcome, so the spinner covers the whole request.
    fun handle(block: suspend () -> Result<UserDto>) {
        busy = true; onError(null)
        scope.launch {
            block().onSuccess(onUpdated).onFailure { onError(it.message) }
            busy = false
        }
    }

    // If ImageCompressor returns null, the upload becomes a failure whose message reaches onError
    // without calling the API; otherwise the JPEG bytes go out as form field "avatar" with file
    // name "perfil.jpg".
    fun upload(uri: Uri) = handle {
        val jpeg = ImageCompressor.toSquareJpeg(context, uri)
            ?: return@handle Result.failure(
                IllegalArgumentException("No pudimos leer la imagen. Intenta con otra foto."),
            )
        apiCall {
            val part = jpeg.toRequestBody("image/jpeg".toMediaType())
                .let { body -> okhttp3.MultipartBody.Part.createFormData("avatar", "perfil.jpg", body) }
            api.uploadAvatar(part)
        }
    }

    // The picker gives a null Uri when the user backs out, and nothing is uploaded then.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { upload(it) }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pendingCamera?.let { Uri.parse(it) }
        // Cleared before checking ok, so a cancelled capture leaves no stale Uri for the next
        // result.
        pendingCamera = null
        if (ok && uri != null) upload(uri)
    }

    // Stacks the avatar and a small badge circle in the bottom-end corner, and exposes the whole
    // group as one button for accessibility.
    Box(contentAlignment = Alignment.BottomEnd, modifier = Modifier.semantics {
        contentDescription = "Cambiar foto de perfil"; role = Role.Button
    }) {
        // While busy, taps do not open the menu, so a second upload or removal cannot start until
        // the current one finishes.
        Surface(onClick = { if (!busy) menu = true }, shape = CircleShape, color = Color.Transparent) {
            Box(contentAlignment = Alignment.Center) {
                UserAvatar(name = user.name, url = user.avatarUrl, size = size,
                    modifier = Modifier.border(2.dp, ringColor, CircleShape))
                // The spinner is half the avatar size, for example 36 dp over the default 72 dp.
                if (busy) CircularProgressIndicator(Modifier.size(size / 2), strokeWidth = 3.dp)
            }
        }
        // The 26 dp badge gets the same ring border as the avatar so it stands out against the
        // background.
        Surface(
            modifier = Modifier.size(26.dp).border(2.dp, ringColor, CircleShape),
            shape = CircleShape, color = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary,
        ) {}
    }

    if (menu) {
        ModalBottomSheet(onDismissRequest = { menu = false }) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Text(
                    "Foto de perfil",
                    style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
                Text(
                    "Una foto de tu rostro ayuda a que te reconozcan al subir o recoger.",
                    style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 8.dp),
                )
                SheetOption(Icons.Outlined.PhotoLibrary, "Elegir de la galería") {
                    menu = false
                    gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                SheetOption(Icons.Outlined.PhotoCamera, "Tomar una foto") {
                    menu = false
                    // The Uri is stored before launching the camera because the result callback
                    // receives only a success flag, not the Uri.
                    val uri = newAvatarUri(context)
                    pendingCamera = uri.toString()
                    camera.launch(uri)
                }
                // Removal is offered only when the user already has an avatar URL.
                if (user.avatarUrl != null) {
                    SheetOption(Icons.Outlined.DeleteOutline, "Quitar foto", danger = true) {
                        // Sends a RemoveAvatarBody built with its defaults; the returned user
                        // reaches onUpdated through handle.
                        menu = false; handle { apiCall { api.removeAvatar(RemoveAvatarBody()) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun SheetOption(icon: ImageVector, label: String, danger: Boolean = false, onClick: () -> Unit) {
    // The danger flag applies the theme's error color to both the label and the icon.
    val tint = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    Surface(onClick = onClick, color = Color.Transparent) {
        ListItem(
            headlineContent = { Text(label, color = tint) },
            leadingContent = { Icon(icon, contentDescription = null, tint = tint) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/** Crea un archivo temporal en cachés (borrando los anteriores) y devuelve su Uri (FileProvider) para la cámara. */
private fun newAvatarUri(context: Context): Uri {
    val dir = File(context.cacheDir, "avatar").apply { mkdirs() }
    // Earlier captures are deleted first, so the folder keeps only the file for the photo about to
    // be taken.
    dir.listFiles()?.forEach { it.delete() }
    val file = File(dir, "perfil-${System.currentTimeMillis()}.jpg")
    // The authority is the package name plus ".fileprovider"; FileProvider accepts it only if a
    // provider with that authority covers this cache folder.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}
