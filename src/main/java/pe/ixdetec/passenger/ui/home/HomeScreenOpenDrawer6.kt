/*
 * Opens the drawer through DrawerState.open and suspends until it is fully open, so launch it from
 * a coroutine.
 */
package pe.ixdetec.passenger.ui.home

import androidx.compose.material3.DrawerState

internal suspend fun DrawerState.homeScreenOpenDrawer6() {
    open()
}
