/*
 * Holds the screen state of an Android VPN client as StateFlows and runs the backend calls that
 * fill them. Init restores the token, guest link, chosen server and per-owner cache from Store and
 * Cache, marks the UI ready, then loads the profile and the server list over the network. Every
 * list load goes through loadServers, which keeps a single current loadJob, carries earlier pings
 * over by tag, caches the bundle for the current owner and, when the backend is down, switches to
 * offline mode with a backoff retry loop. configFor hands out VPN configs, falling back to cached
 * ones while offline, and watchPayment polls a payment until it settles. Sign-in, sign-out and
 * guest-link changes clear the list and change the owner key that the caches are read and written
 * under.
 */
package space.elroria.vpn.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.ApiException
import space.elroria.vpn.api.Bundle
import space.elroria.vpn.api.PaymentStatus
import space.elroria.vpn.api.ServerRow
import space.elroria.vpn.api.User
import space.elroria.vpn.api.VpnConfig
import space.elroria.vpn.core.AuraVpnService
import space.elroria.vpn.core.Cache
import space.elroria.vpn.core.Device
import space.elroria.vpn.core.Ping
import space.elroria.vpn.core.Settings
import space.elroria.vpn.core.Store
import space.elroria.vpn.core.VpnState
import space.elroria.vpn.ui.useGuestSub as useCheckedGuestSub

/**
 * Extends AndroidViewModel so its coroutines end with viewModelScope and the Application is
 * available for Store, Cache and the VPN service.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val _user = MutableStateFlow<User?>(null)
    /**
     * The flows marked internal can also be written by other code in this module; the private ones
     * change only here.
     */
    internal val _signedIn = MutableStateFlow(false)
    internal val _servers = MutableStateFlow<List<ServerRow>>(emptyList())
    /**
     * Holds the error text and an error code; an empty pair means no error, and the code "offline"
     * marks a backend outage with no list to show.
     */
    private val _listError = MutableStateFlow("" to "")
    /**
     * Tag of the chosen server; empty when none is chosen.
     */
    internal val _active = MutableStateFlow("")
    internal val _loading = MutableStateFlow(false)
    internal val _offline = MutableStateFlow(false)
    /**
     * Time in milliseconds of the last successful list load, or the savedAt of the cached bundle;
     * 0 after sign-out.
     */
    internal val _updatedAt = MutableStateFlow(0L)
    private val _pinging = MutableStateFlow(false)
    internal val _ready = MutableStateFlow(false)
    /**
     * Guest subscription link; empty means there is no guest mode.
     */
    internal val _guestSub = MutableStateFlow("")
    private val _message = MutableStateFlow("")

    val user: StateFlow<User?> = _user
    val signedIn: StateFlow<Boolean> = _signedIn
    val servers: StateFlow<List<ServerRow>> = _servers
    val listError: StateFlow<Pair<String, String>> = _listError
    val active: StateFlow<String> = _active
    val loading: StateFlow<Boolean> = _loading
    val offline: StateFlow<Boolean> = _offline
    val updatedAt: StateFlow<Long> = _updatedAt
    val pinging: StateFlow<Boolean> = _pinging
    val ready: StateFlow<Boolean> = _ready
    val guestSub: StateFlow<String> = _guestSub
    val message: StateFlow<String> = _message

    /**
     * Taken from the bundle: network loads clamp it to 1..48, while the cached value is used as
     * stored.
     */
    internal var refreshHours = 3
    private var loadJob: Job? = null
    private var retryJob: Job? = null
    /**
     * Once true, shouldAutoconnect answers false. It can start true from
     * Store.skipAutoconnectOnce, and onLoggedIn resets it.
     */
    internal var autoconnectDone = false
    /**
     * Time of the last resume refresh, used to throttle onResumed.
     */
    private var lastResumeRefresh = 0L

    /**
     * The single buffered slot lets tryEmit succeed even while a collector is still busy. With no
     * collector the signal is dropped.
     */
    private val _reconnect = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val reconnect: SharedFlow<Unit> = _reconnect

    /**
     * Id of the payment being polled; null when no watch is running.
     */
    private val _waitingPayment = MutableStateFlow<String?>(null)
    val waitingPayment: StateFlow<String?> = _waitingPayment
    /**
     * Gift code from a paid gift purchase, kept until giftShown clears it.
     */
    private val _giftCode = MutableStateFlow<String?>(null)
    val giftCode: StateFlow<String?> = _giftCode

    init {
        val app = getApplication<Application>()
        Api.device = Device.info(app)
        // Launched in viewModelScope, so the callback returns at once and signOut runs there.
        Api.onSessionExpired = {
            viewModelScope.launch {
                signOut("Сессия истекла — войдите заново")
            }
        }
        viewModelScope.launch {
            // The token is read and put into Api before any request below, so every call carries
            // it.
            val token = Store.token(app)
            Api.token = token
            _signedIn.value = token.isNotEmpty()
            _guestSub.value = Store.guestSub(app)
            // The stored server is restored before the cache, which keeps it while it is listed.
            _active.value = Store.server(app)
            autoconnectDone = Store.skipAutoconnectOnce(app)
            if (!_signedIn.value) {
                // Signed out, the owner key is built from an empty token and the guest link, so
                // the profile shown is the one cached for that guest link.
                val ownerId = Cache.owner("", _guestSub.value)
                val cachedUser = withContext(Dispatchers.IO) { Cache.loadUser(app, ownerId) }
                if (cachedUser != null) _user.value = cachedUser
            }
            showCached()
            // The first frame is ready right after the cache; the network below updates it later,
            // and onResumed does nothing until then.
            _ready.value = true
            // Signed out with no guest link there is nothing to load.
            if (!_signedIn.value && _guestSub.value.isEmpty()) return@launch
            // Not joined, so the server list does not wait for the profile.
            if (_signedIn.value) launch { loadUser(initial = true) }
            loadServers(ping = true)
            // Only signed-in users resume a pending payment. The server list load above has
            // finished before this runs.
            if (_signedIn.value) resumePendingPayment()
        }
    }

    private val _paymentDialog = MutableStateFlow(false)
    val paymentDialog: StateFlow<Boolean> = _paymentDialog

    /**
     * True only when signed out with a guest link; a sign-in takes precedence over any guest link.
     */
    val isGuest get() = !_signedIn.value && _guestSub.value.isNotEmpty()

    /**
     * Signed in, the key depends on the token alone; signed out, it depends on the guest link.
     */
    private fun owner(): String = Cache.owner(Api.token, if (_signedIn.value) "" else _guestSub.value)

    /**
     * Reads the cached bundle and user for the current owner off the main thread. Rows start
     * without pings, and the user is filled only when none is set yet, so a profile already
     * fetched is not overwritten.
     */
    internal suspend fun showCached() {
        val app = getApplication<Application>()
        val ownerId = owner()
        val (b, u) = withContext(Dispatchers.IO) { loadCached(app, ownerId) }
        if (b != null) {
            _servers.value = b.servers.map { ServerRow(it, null) }
            _updatedAt.value = b.savedAt
            refreshHours = b.refreshHours
            // For example, with active "de1" and cached tags ["nl1","fi1"], "nl1" is selected; an
            // empty cached list passes "" to select, which ignores it.
            if (_active.value.isEmpty() || b.servers.none { it.tag == _active.value }) {
                select(b.servers.firstOrNull()?.tag ?: "")
            }
        }
        if (u != null && _user.value == null) _user.value = u
    }

    fun toast(text: String) {
        _message.value = text
    }

    fun clearMessage() {
        _message.value = ""
    }

    /**
     * A 401 returns quietly, a backend outage switches to offline mode, and any other error is
     * toasted only on the initial load, so background refreshes stay silent.
     */
    internal suspend fun loadUser(initial: Boolean = false) {
        try {
            val u = Api.me()
            _user.value = u
            val ownerId = owner()
            withContext(Dispatchers.IO) { saveUserCache(ownerId, u) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (e is ApiException && e.code == 401) return
            if (Api.isServerDown(e)) { goOffline(); return }
            if (initial) toast(e.message ?: "Не удалось загрузить профиль")
        }
    }

    /**
     * The flag is set on every call, but at most one retry loop runs at a time.
     */
    private fun goOffline() {
        _offline.value = true
        if (retryJob?.isActive == true) return
        retryJob = viewModelScope.launch {
            // Retry with a doubling delay, capped at five minutes
            var delayMs = 10_000L
            while (_offline.value && (_signedIn.value || _guestSub.value.isNotEmpty())) {
                delay(delayMs)
                delayMs = minOf(delayMs * 2, 300_000L)
                // join makes each check of _offline see the result of this load.
                loadServers(ping = false).join()
                if (!_offline.value && _signedIn.value) loadUser()
            }
        }
    }

    fun onLoggedIn(token: String) {
        val app = getApplication<Application>()
        viewModelScope.launch {
            // The token must be set before the loads below, and clearing the guest link makes
            // isGuest false, so owner() switches to this account's key.
            Api.token = token
            Store.setToken(app, token)
            _signedIn.value = true
            Store.setGuestSub(app, "")
            _guestSub.value = ""
            Store.reset(app)
            // Lets this account autoconnect once more.
            autoconnectDone = false
            // The guest list goes before this account's cached data shows.
            _servers.value = emptyList()
            _offline.value = false
            showCached()
            // These calls run one after another: the profile is loaded before the list load
            // starts.
            loadUser(initial = true)
            loadServers(ping = true)
            resumePendingPayment()
        }
    }

    fun logout(message: String = ""): Job = viewModelScope.launch { signOut(message) }

    /**
     * Stops the VPN first, then clears the session, the in-memory state and the account cache.
     */
    internal suspend fun signOut(message: String) {
        val app = getApplication<Application>()
        AuraVpnService.stop(app)
        // A server list load still in flight would refill the list for the next owner.
        loadJob?.cancel()
        Api.token = ""
        Store.setToken(app, "")
        _signedIn.value = false
        _user.value = null
        _servers.value = emptyList()
        _offline.value = false
        _updatedAt.value = 0L
        // File work on the account cache runs on the IO dispatcher.
        withContext(Dispatchers.IO) { clearAccountCache(app) }
        cancelPaymentWatch()
        // Without this, resumePendingPayment would pick the old payment up after the next sign-in.
        Store.setPendingPayment(app, null)
        if (message.isNotEmpty()) toast(message)
    }

    fun refreshUser(): Job = viewModelScope.launch { loadUser() }

    /**
     * Skipped before the first frame is ready and when there is nothing to load. Refreshes are at
     * least 15 s apart: a resume at 0 s runs, one at 10 s is ignored, one at 16 s runs.
     */
    fun onResumed() {
        if (!_ready.value || (!_signedIn.value && _guestSub.value.isEmpty())) return
        val now = System.currentTimeMillis()
        if (now - lastResumeRefresh < RESUME_REFRESH_MS) return
        lastResumeRefresh = now
        viewModelScope.launch { onResumed(now) }
    }

    /**
     * A pending payment older than 24 h is dropped. A newer one is watched again without the
     * dialog, and its original createdAt is kept so the age limit still counts from the first
     * attempt.
     */
    internal suspend fun resumePendingPayment() {
        val app = getApplication<Application>()
        val (pendingId, createdAt) = Store.pendingPayment(app) ?: return
        if (System.currentTimeMillis() - createdAt > PAY_RESUME_LIMIT_MS) {
            Store.setPendingPayment(app, null)
            return
        }
        watchPayment(pendingId, showDialog = false, createdAt = createdAt)
    }

    /**
     * The profile is reloaded first, then the list; the join means a reconnect is signalled only
     * after the new list is in place, and only while the VPN is up.
     */
    fun afterSubscriptionChange(reconnectVpn: Boolean = true): Job = viewModelScope.launch {
        loadUser()
        loadServers(ping = false).join()
        if (reconnectVpn && VpnState.isUp) _reconnect.tryEmit(Unit)
    }

    fun useGuestSub(link: String): Job = viewModelScope.launch { useCheckedGuestSub(link) }

    /**
     * Works like signOut for a guest: stops the VPN and cancels a running load so the old list
     * does not come back, then clears the link, the list and the guest cache.
     */
    fun forgetGuestSub(): Job = viewModelScope.launch {
        AuraVpnService.stop(getApplication())
        loadJob?.cancel()
        val app = getApplication<Application>()
        Store.setGuestSub(app, "")
        _guestSub.value = ""
        _servers.value = emptyList()
        _offline.value = false
        withContext(Dispatchers.IO) { clearGuestCache() }
    }

    /**
     * Cancels any earlier load, so only the newest one writes the list. Returns the job so callers
     * can join it.
     */
    fun loadServers(ping: Boolean = false, manual: Boolean = false): Job {
        loadJob?.cancel()
        // Started only once stored: a load that fails at once would otherwise end before it is the
        // stored one and leave the spinner on.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            _loading.value = true
            try {
                val guest = isGuest
                val sub = _guestSub.value
                val bundle = try {
                    if (guest) Api.guestBundle(sub) else Api.bundle()
                } catch (e: ApiException) {
                    // Only a 404 falls back to the plain server list; any other error goes to the
                    // outer handler.
                    if (e.code != 404) throw e
                    // No bundle available: fall back to the plain server list
                    Bundle(if (guest) Api.guestServers(sub) else Api.servers())
                }
                // The owner key is computed after the request returns and is used to save the
                // bundle.
                val ownerId = owner()
                withContext(Dispatchers.IO) { saveServers(ownerId, bundle) }
                val list = bundle.servers
                // Pings are carried over by tag: old rows a:42 and b:null with new tags [b,c] give
                // b:null and c:null, and a is dropped.
                val pings = _servers.value.associate { it.server.tag to it.ping }
                _servers.value = list.map { ServerRow(it, pings[it.tag]) }
                _listError.value = "" to ""
                _offline.value = false
                _updatedAt.value = System.currentTimeMillis()
                // For example, 0 becomes 1 and 72 becomes 48.
                refreshHours = bundle.refreshHours.coerceIn(1, 48)
                if (_active.value.isEmpty() || list.none { it.tag == _active.value }) {
                    select(list.firstOrNull()?.tag ?: "")
                }
                if (manual) toast("Подписка обновлена")
                if (ping) pingAll()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // When the backend is down but a list is already shown, the app keeps using it; an
                // error is shown only when the list is empty.
                if (Api.isServerDown(e)) {
                    goOffline()
                    if (_servers.value.isNotEmpty()) {
                        if (manual) toast("Сервер AuraVPN пока недоступен — работаем на сохранённом списке")
                        if (ping) pingAll()
                    } else {
                        _listError.value =
                            "Сервер AuraVPN сейчас недоступен. Список серверов появится," +
                            " как только связь вернётся — проверять не нужно, обновим сами." to "offline"
                    }
                } else {
                    val text = e.message ?: "Не удалось загрузить серверы"
                    // The error code comes from ApiException; any other exception gets an empty
                    // code.
                    _listError.value = text to ((e as? ApiException)?.errorCode ?: "")
                    toast(text)
                }
            } finally {
                // A cancelled earlier job must not hide the spinner while its replacement is still
                // running.
                if (loadJob === coroutineContext[Job]) _loading.value = false
            }
        }
        loadJob = job
        job.start()
        return job
    }

    /**
     * Only one ping run at a time. Each result is applied by tag through update, so a list
     * replaced in the meantime is not overwritten, and a tag no longer listed is skipped.
     */
    fun pingAll(): Job = viewModelScope.launch {
        if (_pinging.value || _servers.value.isEmpty()) return@launch
        _pinging.value = true
        try {
            val list = _servers.value.map { it.server }
            Ping.all(list) { tag, ms ->
                _servers.update { current -> current.map { if (it.server.tag == tag) it.copy(ping = ms) else it } }
            }
        } finally {
            _pinging.value = false
        }
    }

    /**
     * An empty tag is ignored. The choice is saved to Store in a separate coroutine.
     */
    fun select(tag: String) {
        if (tag.isEmpty()) return
        _active.value = tag
        viewModelScope.launch { Store.setServer(getApplication(), tag) }
    }

    /**
     * Returns an empty name when the tag is not listed.
     */
    fun serverName(tag: String): String = _servers.value.firstOrNull { it.server.tag == tag }?.server?.name ?: ""

    /**
     * The flag is set before the setting is read, so only the first call can return true. A failed
     * read counts as false.
     */
    suspend fun shouldAutoconnect(): Boolean {
        if (autoconnectDone) return false
        autoconnectDone = true
        return runCatching { Settings.autoconnect(getApplication()) }.getOrDefault(false)
    }

    /**
     * Returns the config text and the tag it is for. While offline, a cached config is returned at
     * once and a list load starts to check the backend. Otherwise the request has a 7 s timeout;
     * during an outage it falls back to the cache, or throws code 0 with "offline_no_cache" when
     * nothing is cached. Other errors are passed on.
     */
    @Throws(ApiException::class)
    suspend fun configFor(tag: String): Pair<String, String> {
        val app = getApplication<Application>()
        val ownerId = owner()
        val cached = withContext(Dispatchers.IO) { cachedConfig(app, ownerId, tag) }

        if (cached != null && _offline.value) {
            loadServers()
            return cached to tag
        }

        val cfg: VpnConfig = try {
            if (isGuest) Api.guestConfig(_guestSub.value, tag, CONFIG_TIMEOUT_MS) else Api.vpnConfig(tag, CONFIG_TIMEOUT_MS)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!Api.isServerDown(e)) throw e
            goOffline()
            if (cached != null) return cached to tag
            throw ApiException(
                "Сервер AuraVPN сейчас недоступен, а сохранённых настроек для этого сервера ещё нет." +
                " Подключитесь, когда связь вернётся, — дальше приложение будет работать и без него.",
                0, "offline_no_cache",
            )
        }
        _offline.value = false
        // An empty server field in the reply means the requested tag.
        val usedTag = cfg.server.ifEmpty { tag }
        withContext(Dispatchers.IO) { rememberConfig(app, ownerId, usedTag, cfg) }
        // A reply for another server selects it when listed; otherwise the list is reloaded.
        if (usedTag != tag) {
            // The server answered with another server than requested
            if (_servers.value.any { it.server.tag == usedTag }) {
                select(usedTag)
            } else {
                loadServers()
            }
        }
        return cfg.config.toString() to usedTag
    }

    internal var paymentJob: Job? = null

    /**
     * Cancels any earlier watch, saves the payment as pending and polls every 4 s for up to 20
     * min, which is about 300 polls. Failed requests count as not settled yet. After a timeout the
     * pending record stays in Store, so resumePendingPayment can pick it up later.
     */
    fun watchPayment(id: String, showDialog: Boolean = true, createdAt: Long = System.currentTimeMillis()) {
        paymentJob?.cancel()
        _waitingPayment.value = id
        _paymentDialog.value = showDialog
        paymentJob = viewModelScope.launch {
            try {
                Store.setPendingPayment(getApplication(), id, createdAt)
                val started = System.currentTimeMillis()
                var status: PaymentStatus? = null
                while (System.currentTimeMillis() - started < PAY_POLL_LIMIT_MS) {
                    delay(PAY_POLL_MS)
                    val s = runCatching { Api.paymentStatus(id) }.getOrNull()
                    if (s != null && s.status in listOf("paid", "failed", "expired")) {
                        status = s
                        break
                    }
                }
                if (status != null) {
                    // A paid gift shows its code instead of the toast. The subscription is
                    // refreshed without a VPN reconnect.
                    if (status.status == "paid") {
                        Store.setPendingPayment(getApplication(), null)
                        if (status.kind == "gift" && status.giftCode != null) {
                            _giftCode.value = status.giftCode
                        } else {
                            toast("Оплата прошла — спасибо! Подписка обновлена")
                        }
                        afterSubscriptionChange(reconnectVpn = false)
                    } else {
                        Store.setPendingPayment(getApplication(), null)
                        // Failure and expiry are toasted only when the dialog was shown, so
                        // resumed watches stay silent.
                        if (showDialog) toast(if (status.status == "failed") "Оплата отменена" else "Время оплаты истекло")
                    }
                }
            } finally {
                // Only the watch still stored in paymentJob clears the state: a newer watchPayment
                // call, for this id or another, cancels this job and its finally still runs.
                if (paymentJob === coroutineContext[Job]) {
                    _waitingPayment.value = null
                    _paymentDialog.value = false
                }
            }
        }
    }

    /**
     * Hides the dialog only; polling goes on.
     */
    fun hidePaymentDialog() {
        _paymentDialog.value = false
    }

    /**
     * Clears the state here, because once paymentJob is null the cancelled job's finally block no
     * longer matches and leaves it as it is.
     */
    private fun cancelPaymentWatch() {
        paymentJob?.cancel()
        paymentJob = null
        _waitingPayment.value = null
        _paymentDialog.value = false
    }

    /**
     * Called once the gift code has been shown, so it is not shown again.
     */
    fun giftShown() {
        _giftCode.value = null
    }

    /**
     * The server to reconnect to after a subscription change: the active one while it is still
     * listed, otherwise the first; null when the list is empty.
     */
    fun nextReconnectServer(): String? {
        // For example, with active "b" and tags [a,b] it returns "b"; with active "x" it returns
        // "a".
        val tags = _servers.value.map { it.server.tag }
        return _active.value.takeIf { it in tags } ?: tags.firstOrNull()
    }

    /** Clears the list's error (such as a full device list) before a reconnect. */
    fun clearQuotaBlock() {
        _listError.value = "" to ""
    }

    /**
     * All values are in milliseconds: 15 s, 7 s, 4 s, 20 min and 24 h.
     */
    private companion object {
        const val RESUME_REFRESH_MS = 15_000L
        const val CONFIG_TIMEOUT_MS = 7_000L
        const val PAY_POLL_MS = 4_000L
        const val PAY_POLL_LIMIT_MS = 20L * 60 * 1000
        const val PAY_RESUME_LIMIT_MS = 24L * 3600 * 1000
    }
}
