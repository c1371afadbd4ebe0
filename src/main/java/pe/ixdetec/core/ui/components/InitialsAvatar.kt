/*
 * A circle in the brand action colour with the name's initials, used when there is no photo.
 */
package pe.ixdetec.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import pe.ixdetec.core.ui.theme.LocalBrand
import pe.ixdetec.core.util.initials

/** Avatar con las iniciales de [name]; el texto escala con [size]. */
@Composable
fun InitialsAvatar(name: String, size: Dp, modifier: Modifier = Modifier) {
    val brand = LocalBrand.current
    Box(
        modifier = modifier.size(size).clip(CircleShape).background(brand.action),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            initials(name),
            color = brand.onAction,
            fontWeight = FontWeight.Bold,
            fontSize = with(LocalDensity.current) { (size * 0.4f).toSp() },
        )
    }
}
