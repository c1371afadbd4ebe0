/*
 * Closes the drawer through DrawerState.close and suspends until it has closed, so call it from a
 * coroutine.
 */
package pe.ixdetec.passenger.ui.home

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.homeScreenCloseDrawer4() {
    close()
}
