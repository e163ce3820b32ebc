/*
 * Builds a warning-tone lazy-list item urging renewal before the subscription ends, with its
 * button routed to onOpenShop.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.runtime.Composable
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.Tone

internal fun SubscriptionEndingBanner(daysLeft: Int?, onOpenShop: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    val text: String = if (daysLeft != null && daysLeft == 1) "Подписка заканчивается завтра" else "Подписка заканчивается через ${daysLeft} дн."
    Banner(text = "Продлите заранее, чтобы VPN не отключился.", detail = text, icon = Icons.Outlined.Schedule, tone = Tone.Warn, action = "Продлить", onAction = onOpenShop)
}
