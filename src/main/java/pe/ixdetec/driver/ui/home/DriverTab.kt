/*
 * Lists the driver home tabs, each pairing a Spanish label with an outlined Material icon;
 * declaration order sets each entry's ordinal.
 */
package pe.ixdetec.driver.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.ui.graphics.vector.ImageVector

enum class DriverTab(val label: String, val icon: ImageVector) {
    /**
     * The AutoMirrored icon flips horizontally in right-to-left layouts.
     */
    REQUESTS("Solicitudes", Icons.AutoMirrored.Outlined.ListAlt),
    PERFORMANCE("Desempeño", Icons.Outlined.BarChart),
    WALLET("Cartera", Icons.Outlined.AccountBalanceWallet)
}
