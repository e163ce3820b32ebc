/*
 * Stores a fetched User in Cache under owner, through the view model's Application.
 */
package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.api.User
import space.elroria.vpn.core.Cache

internal suspend fun AppViewModel.saveUserCache(owner: String, fresh: User) {
    Cache.saveUser(getApplication<Application>(), owner, fresh)
}
