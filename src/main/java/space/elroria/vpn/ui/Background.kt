/*
 * Wraps screen content in a box that fills the whole screen and paints the app background behind
 * it.
 */
package space.elroria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import space.elroria.vpn.ui.theme.appBackground

/**
 * Full-screen box painted with the app background; [content] is laid out
 * inside it.
 */
@Composable
fun AuraBackground(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(appBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Runs the caller's content with BoxScope as receiver, so children can call align to
        // override the top-start default.
        content()
    }
}
