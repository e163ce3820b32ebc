package space.elroria.vpn.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Data class, so two items with equal fields compare equal.
 */
internal data class MoreItem(val route: String, val icon: ImageVector, val title: String, val sub: String)
