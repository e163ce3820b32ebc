/*
 * Builds a lazy-list item with a Bad-tone Banner for an expired subscription, whose renew button
 * goes straight to onOpenShop.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EventBusy
import androidx.compose.runtime.Composable
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.Tone

/**
 * Every string here is fixed, so the only input that changes between calls is the callback.
 */
internal fun SubscriptionEndedBanner(onOpenShop: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    Banner(text = "Серверы не подключатся, пока вы её не продлите.", detail = "Подписка закончилась", icon = Icons.Outlined.EventBusy, tone = Tone.Bad, action = "Продлить", onAction = onOpenShop)
}
