/*
 * Holds the sheet height in Compose snapshot state; readers recompose when it changes.
 */
package pe.ixdetec.core.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** Altura (px) del bottom sheet sobre el mapa. */
class SheetInset {
    var heightPx by mutableIntStateOf(0)
}
