package space.elroria.vpn.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import space.elroria.vpn.core.VpnStatus

/**
 * Takes the home screen's state, callbacks and four Int values bits0 to bits3, and renders
 * homeScreenContent when called with a Composer and $changed.
 */
class HomeScreenLambda4(
    private val modifier: Modifier,
    private val isLoading: Boolean,
    private val statusText: String,
    private val showWarning: Boolean,
    private val isEnabled: Boolean,
    private val onConnect: () -> Unit,
    private val onDisconnect: () -> Unit,
    private val servers: List<ServerState>,
    private val selectedServer: String?,
    private val status: VpnStatus,
    private val lastUpdated: Long,
    private val isSubscribed: Boolean,
    private val isTrial: Boolean,
    private val showDetails: Boolean,
    private val bytesUsed: Long,
    private val region: String?,
    private val message: String,
    private val onRetry: () -> Unit,
    private val onServerSelected: (ServerState) -> Unit,
    private val onOpenShop: () -> Unit,
    private val onCreateAccount: () -> Unit,
    private val onSettings: () -> Unit,
    private val bits0: Int,
    private val bits1: Int,
    private val bits2: Int,
    private val bits3: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(`$composer`: Composer, `$changed`: Int) {
        // Every captured value, including bits0 to bits3, is passed through unchanged, followed by
        // the current composer and $changed.
        homeScreenContent(modifier, isLoading, statusText, showWarning, isEnabled, onConnect, onDisconnect, servers, selectedServer, status, lastUpdated, isSubscribed, isTrial, showDetails, bytesUsed, region, message, onRetry, onServerSelected, onOpenShop, onCreateAccount, onSettings, bits0, bits1, bits2, bits3, `$composer`, `$changed`);
    }
}
