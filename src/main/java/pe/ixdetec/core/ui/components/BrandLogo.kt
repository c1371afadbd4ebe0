/*
 * Renders the shared brand bitmap as a rounded, cropped image, or the caller's fallback while none
 * is cached.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp

/** Shows the cached brand icon; null -> [fallback]. */
@Composable
fun BrandLogo(size: Dp, modifier: Modifier = Modifier, fallback: @Composable () -> Unit) {
    // Collecting the flow recomposes this whenever refresh publishes or clears a bitmap.
    val icon = BrandIcon.bitmap.collectAsState().value
    if (icon == null) fallback()
    else Image(
        bitmap = icon.asImageBitmap(),
        contentDescription = "Acme Rides",
        modifier = modifier.size(size).clip(RoundedCornerShape(size * 0.28f)),
        contentScale = ContentScale.Crop,
    )
}
