package space.elroria.vpn.ui

import space.elroria.vpn.api.Api
import space.elroria.vpn.api.ServerRow
import space.elroria.vpn.core.Store

/**
 * Guest flow: fetches the servers of a public subscription link, stores the
 * link, shows its servers, selects the first one and reloads the server list.
 */
internal suspend fun AppViewModel.useGuestSub(link: String) {
    val sub = link.trim()
    // Trimming first keeps pasted whitespace from failing the https check.
    if (!sub.startsWith("https://")) { toast("Ссылка должна начинаться с https://"); return }
    _loading.value = true
    try {
        val guest = Api.guestServers(sub)
        // The link is stored only after the fetch succeeds, so a link that fails to load is never
        // saved.
        Store.setGuestSub(getApplication(), sub)
        _guestSub.value = sub
        Store.reset(getApplication())
        autoconnectDone = false
        _offline.value = false
        _servers.value = guest.map { ServerRow(it, null) }
        // With no servers, an empty tag is selected.
        select(guest.firstOrNull()?.tag.orEmpty())
        loadServers(ping = true)
    } catch (e: Exception) {
        toast(e.message ?: "Не удалось прочитать подписку")
    } finally {
        _loading.value = false
    }
}
