/*
 * Holds two fixed composable lambdas for the home screen, each built once when the object
 * initializes and then reused by every caller. Each one lays out a single Row of an icon and bold
 * text, centred vertically. The first reads only MaterialTheme typography. The second also reads
 * the brand from LocalBrand, so its tint follows whatever brand the composition provides.
 */
package pe.ixdetec.passenger.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pe.ixdetec.core.ui.theme.LocalBrand

/**
 * Lambdas composable sin estado que `HomeScreen` reutiliza como contenido
 * fijo, creadas una sola vez.
 */
object `ComposableSingletons$HomeScreenKt` {
    /**
     * Fila con el icono de búsqueda y el título «¿A dónde vamos?».
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$1598113370`: (Composer, Int) -> Unit =
        composableLambdaInstance(1598113370, false, @Composable {
            // Vertical padding of 12dp makes this row taller than the driving row, which has only
            // horizontal padding.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null content description makes the icon decorative, so accessibility services
                // read only the title.
                Icon(Icons.Filled.Search, null)
                // A fixed 12dp gap sits between the icon and the title, while the second row uses
                // spacedBy instead.
                Spacer(Modifier.width(12.dp))
                // Bold overrides the weight from titleLarge but keeps its size.
                Text(
                    "¿A dónde vamos?",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
            }
        }) as (Composer, Int) -> Unit

    /**
     * Fila con el icono de auto en el color de cabecera de la marca y la
     * etiqueta «Conducir».
     */
    @Suppress("UNCHECKED_CAST")
    internal val `lambda$2091685531`: (Composer, Int) -> Unit =
        composableLambdaInstance(2091685531, false, @Composable {
            // spacedBy(8.dp) puts the gap between the children, so no Spacer is needed.
            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tint is read from the brand's header colour during composition, and a null
                // description keeps the icon decorative.
                Icon(
                    Icons.Outlined.DirectionsCar,
                    contentDescription = null,
                    tint = LocalBrand.current.header
                )
                // labelLarge keeps this label smaller than the search title.
                Text(
                    "Conducir",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
            }
        }) as (Composer, Int) -> Unit
}
