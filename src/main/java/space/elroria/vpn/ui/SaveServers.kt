/*
 * Passes a fetched Bundle's servers, configs, active and refreshHours to Cache.save and returns
 * its nullable Cache.Bundle.
 */
package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.api.Bundle
import space.elroria.vpn.core.Cache

internal suspend fun AppViewModel.saveServers(owner: String?, bundle: Bundle): Cache.Bundle? {
    return Cache.save(getApplication<Application>(), owner.orEmpty(), bundle.servers, bundle.configs, bundle.active, bundle.refreshHours)
}
