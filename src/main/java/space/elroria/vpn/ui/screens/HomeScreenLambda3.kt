package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Holds the home screen's state and callbacks. When invoked with a LazyListScope, it forwards them
 * to homeScreenItems, with that scope as the final argument.
 */
class HomeScreenLambda3(
    private val connected: Boolean,
    private val servers: List<ServerState>,
    private val hasServers: Boolean,
    private val isSubscribed: Boolean,
    private val daysLeft: Int?,
    private val isPaid: Boolean,
    private val updatedAt: Long,
    private val onConnect: () -> Unit,
    private val onRetry: () -> Unit,
    private val showAccountBanner: Boolean,
    private val serverName: String?,
    private val subtitle: String,
    private val onOpenShop: () -> Unit,
    private val onCreateAccount: () -> Unit,
    private val title: String,
    private val onServerClick: (ServerState) -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(`$this$AuraList`: LazyListScope) {
        // Arguments keep the constructor's order, so changes to homeScreenItems' parameters must
        // be matched here.
        homeScreenItems(connected, servers, hasServers, isSubscribed, daysLeft, isPaid, updatedAt, onConnect, onRetry, showAccountBanner, serverName, subtitle, onOpenShop, onCreateAccount, title, onServerClick, `$this$AuraList`)
    }
}
