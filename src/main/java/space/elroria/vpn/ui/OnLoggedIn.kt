package space.elroria.vpn.ui

import android.app.Application
import space.elroria.vpn.api.Api
import space.elroria.vpn.core.Store

/** Вошли: сохраняем токен, сбрасываем гостевой режим и тянем свежие данные. */
internal suspend fun AppViewModel.onLoggedIn(token: String, context: Application) {
    Api.token = token
    Store.setToken(context, token)
    // Guest mode is cleared both on disk and in memory.
    Store.setGuestSub(context, "")
    _guestSub.value = ""
    // The guest server list is emptied before account data loads.
    _servers.value = emptyList()
    _offline.value = false
    _signedIn.value = true
    showCached()
    loadUser()
    loadServers()
}
