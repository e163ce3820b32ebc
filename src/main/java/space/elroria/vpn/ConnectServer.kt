package space.elroria.vpn

import java.util.concurrent.CancellationException
import space.elroria.vpn.api.ApiException
import space.elroria.vpn.core.VpnState
import space.elroria.vpn.ui.AppViewModel

/**
 * Takes the config for [tag] through [AppViewModel.configFor] and hands the config, the tag
 * actually used and that server's name to [onConnected]. A failure reaches the snackbar through
 * VpnState; a refusal for a full device list also asks for the devices screen through [onRoute].
 */
suspend fun connectServer(
    app: AppViewModel,
    tag: String,
    onConnected: (config: String, tag: String, name: String) -> Unit,
    onRoute: (String) -> Unit,
) {
    try {
        val (config, used) = app.configFor(tag)
        onConnected(config, used, app.serverName(used))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        VpnState.failed(e.message ?: "Не удалось подключиться")
        if ((e as? ApiException)?.errorCode == "device_limit") onRoute("devices")
    }
}
