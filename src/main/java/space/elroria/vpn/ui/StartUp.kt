package space.elroria.vpn.ui

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import space.elroria.vpn.api.Api
import space.elroria.vpn.core.Store

/** Старт: читаем сохранённое, показываем кеш, тянем свежие данные. */
internal suspend fun AppViewModel.startUp(context: Application, scope: CoroutineScope) {
    // Api.token is set first because the signed-in flag below is derived from it.
    Api.token = Store.token(context)
    _active.value = Store.server(context)
    _guestSub.value = Store.guestSub(context)
    _signedIn.value = Api.token.isNotEmpty()
    // Кеш — мгновенно, офлайн. Потом — свежие данные с сервера.
    showCached()
    // Первый кадр готов сразу после кеша: сеть ниже обновит позже.
    _ready.value = true
    // The user load is launched without waiting, so server loading isn't held up.
    if (_signedIn.value) scope.launch { loadUser() }
    // Guests with a saved subscription also get servers.
    if (_signedIn.value || _guestSub.value.isNotEmpty()) loadServers()
    if (_signedIn.value) resumePendingPayment()
}
