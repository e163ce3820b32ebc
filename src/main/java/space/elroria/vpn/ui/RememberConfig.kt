/*
 * Caches only the config text of answer under owner and tag; a null owner is stored as empty.
 */
package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.api.VpnConfig
import space.elroria.vpn.core.Cache

internal suspend fun rememberConfig(context: Application, owner: String?, tag: String, answer: VpnConfig) {
    Cache.remember(context, owner.orEmpty(), tag, answer.config)
}
