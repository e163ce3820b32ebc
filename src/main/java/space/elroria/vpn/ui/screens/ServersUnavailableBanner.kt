/*
 * Builds a lazy-list item with a warning-tone Banner saying trial traffic is exhausted; its button
 * hands control to onOpenShop.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DataUsage
import androidx.compose.runtime.Composable
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.Tone

/**
 * The returned lambda runs in LazyItemScope so callers place it as an item body; onOpenShop is
 * passed through as onAction, not invoked here.
 */
internal fun ServersUnavailableBanner(onOpenShop: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    Banner(text = "Серверы не подключатся. На платной подписке трафик безлимитный.", detail = "Трафик пробного периода закончился", icon = Icons.Outlined.DataUsage, tone = Tone.Warn, action = "Выбрать подписку", onAction = onOpenShop)
}
