package pe.ixdetec.passenger.ui.home

import androidx.compose.material3.DrawerState

/**
 * Closes the drawer through DrawerState.close and suspends until it settles, so run it inside a
 * coroutine.
 */
internal suspend fun DrawerState.homeScreenCloseDrawer5() {
    close()
}
