package space.elroria.vpn.ui

import android.app.Application

import space.elroria.vpn.api.User
import space.elroria.vpn.core.Cache

/**
 * Loads the cached server bundle for [owner], plus the cached profile when
 * signed in.
 */
internal suspend fun AppViewModel.loadCached(
    context: Application,
    owner: String,
): Pair<Cache.Bundle?, User?> {
    // The server bundle is loaded even when signed out. Either half of the pair may be null.
    val cached = Cache.load(context, owner)
    // The cached profile is only used while a session is active.
    val cachedUser = if (_signedIn.value) Cache.loadUser(context, owner) else null
    return cached to cachedUser
}
