/*
 * Groups a route string with the title and icon shown for it.
 */
package space.elroria.vpn.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class BarItem(
    val route: String,
    val title: String,
    val icon: ImageVector,
)
