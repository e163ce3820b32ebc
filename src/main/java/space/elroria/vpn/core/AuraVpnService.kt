/*
 * Turns start intents into a VPN tunnel lifecycle. onStartCommand picks a config source, and
 * connect runs it on an IO coroutine under a shared Mutex. connect then builds the tun interface,
 * hands the descriptor to Core and reports progress through VpnState and the foreground
 * notification. fetchLast resolves the config from the cached server list or from the API, and
 * falls back to a stored config when the server is down. Teardown goes through closeTunnel
 * (network watch, Core, descriptor); shutdown also resets state and stops the service, and
 * disconnect and revoke run it under the same lock as connect.
 */
package space.elroria.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import space.elroria.vpn.MainActivity
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Server

/**
 * VPN-сервис: поднимает tun-интерфейс и запускает на нём [Core].
 */
class AuraVpnService : VpnService() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope; onDestroy cancels the
     * scope, after which launches here do nothing.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The current connect coroutine; it is cancelled before a new connect, a disconnect or a
     * revoke.
     */
    private var job: Job? = null
    // Общий мьютекс держит connect и shutdown строго по очереди.
    private val lock = Mutex()

    /**
     * Owned here: closeTunnel closes it and sets it to null, even though Core also receives it.
     */
    private var tun: ParcelFileDescriptor? = null

    /**
     * Text for the connected notification, set from the intent extra, by remember, or by the
     * cached-config fallback in fetchLast.
     */
    private var serverName = ""

    /**
     * Non-null only while a callback is registered, so it doubles as the guard against registering
     * twice.
     */
    private var networkWatch: ConnectivityManager.NetworkCallback? = null

    /**
     * Сообщает системе, через какую физическую сеть реально идёт трафик туннеля.
     */
    private fun watchUnderlyingNetwork() {
        if (networkWatch != null) return
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each default-network change is reported as the tunnel's underlying network;
                // onLost passes null, which lets the system assume the default network.
                runCatching { setUnderlyingNetworks(arrayOf(network)) }
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                runCatching { setUnderlyingNetworks(arrayOf(network)) }
            }

            override fun onLost(network: Network) {
                runCatching { setUnderlyingNetworks(null) }
            }
        }
        // Ошибку регистрации глотаем: туннель работает и без этого.
        val registered = runCatching { cm.registerDefaultNetworkCallback(cb) }
        // Kept only on success, so stopWatchingNetwork unregisters only a callback that really was
        // registered.
        if (registered.isSuccess) networkWatch = cb
    }

    private fun stopWatchingNetwork() {
        val cb = networkWatch ?: return
        // Cleared before unregistering, so a failed unregister still lets a later
        // watchUnderlyingNetwork register again.
        networkWatch = null
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                // Cancelling first lets a pending connect leave its withLock, so the queued
                // shutdown gets the lock sooner.
                job?.cancel()
                scope.launch { lock.withLock { shutdown(keepError = false) } }
                // Not sticky, so the system does not restart the service after a user disconnect.
                return START_NOT_STICKY
            }
            ACTION_CONNECT -> {
                val configFromUi = intent?.getStringExtra(EXTRA_CONFIG).orEmpty()
                val startedTag = intent?.getStringExtra(EXTRA_TAG).orEmpty()
                intent?.getStringExtra(EXTRA_NAME)?.let { serverName = it }
                startForeground(NOTIFICATION_ID, notification("Подключаемся…"))
                // A non-empty config from the UI is used as is with its tag; an empty extra means
                // fetchLast resolves both.
                connect(startedTag) {
                    if (configFromUi.isNotEmpty()) configFromUi to startedTag else fetchLast()
                }
            }
            else -> {
                // Any other action, including the null intent of a sticky restart, reconnects to
                // the last stored server.
                startForeground(NOTIFICATION_ID, notification("Подключаемся…"))
                connect("") { fetchLast() }
            }
        }
        return START_STICKY
    }

    /**
     * Sets the connecting state at once on the caller's thread, then does the real work on the IO
     * scope; name is only the provisional tag shown before source() returns.
     */
    private fun connect(name: String, source: suspend () -> Pair<String, String>) {
        job?.cancel()
        VpnState.connecting(name)
        job = scope.launch {
            lock.withLock {
                try {
                    val (config, tag) = source()
                    // Updated because source() may return a different tag than the one the UI
                    // started with.
                    VpnState.connecting(tag)
                    // The previous Core and descriptor are released before a new interface is
                    // established.
                    closeTunnel()

                    val builder = Builder()
                        .setSession("AuraVPN")
                        .setMtu(MTU)
                        .addAddress("172.19.0.1", 30)
                        .addDnsServer("1.1.1.1")
                        .addDnsServer("8.8.8.8")
                        .addRoute("0.0.0.0", 0)
                        .addDisallowedApplication(packageName)
                        .setBlocking(false)
                    // establish() returns null when VPN permission was not granted or was
                    // withdrawn; error() turns that into the failure message.
                    val fd = builder.establish() ?: error(
                        "Система не выдала разрешение на VPN — откройте приложение и подключитесь",
                    )
                    tun = fd
                    watchUnderlyingNetwork()

                    // Core.start runs only after tun is stored, so a failure here is still cleaned
                    // up by shutdown through closeTunnel.
                    Core.start(this@AuraVpnService, config, fd, MTU)
                    VpnState.connected()

                    // serverName is read here, after fetchLast or remember may have replaced it.
                    withContext(Dispatchers.Main) {
                        val onServer = serverName
                        startForeground(
                            NOTIFICATION_ID,
                            notification(if (onServer.isEmpty()) "Подключено" else onServer, true),
                        )
                    }
                } catch (cancelled: CancellationException) {
                    // Rethrown so a superseded connect neither reports an error nor calls
                    // shutdown.
                    throw cancelled
                } catch (e: Exception) {
                    VpnState.failed(e.message ?: "Не удалось подключиться")
                    // keepError = true keeps the failed state visible after teardown.
                    shutdown(keepError = true)
                }
            }
        }
    }

    /**
     * Возвращает конфиг и тег реально подключённого сервера.
     */
    internal suspend fun fetchLast(): Pair<String, String> {
        val ctx = applicationContext
        // Api's shared device and token are set before any call; a guest subscription is read only
        // when there is no token.
        Api.device = Device.info(ctx)
        Api.token = Store.token(ctx)
        val preferredTag = Store.server(ctx)
        val guest = if (Api.token.isEmpty()) Store.guestSub(ctx) else ""
        // The cache is keyed by owner, token or guest subscription, so accounts do not share
        // server lists.
        val cachedList = Cache.load(ctx, Cache.owner(Api.token, guest))

        // Кэша нет: список серверов берём с сервера.
        if (cachedList == null || cachedList.servers.isEmpty()) {
            if (Api.token.isEmpty()) {
                if (guest.isEmpty()) error("Войдите в приложение, чтобы подключиться")
                val servers = Api.guestServers(guest)
                // Example: stored tag "x" absent from the list picks the first server; an empty
                // list raises the error.
                val chosen = servers.firstOrNull { it.tag == preferredTag } ?: servers.firstOrNull()
                    ?: error("В подписке нет серверов")
                val answer = Api.guestConfig(guest, chosen.tag)
                // answer.server is the tag that actually answered, which may differ from
                // chosen.tag.
                return remember(ctx, servers, chosen, answer.server).let { tag ->
                    answer.config.toString() to tag
                }
            }
            val servers = Api.servers()
            val chosen = servers.firstOrNull { it.tag == preferredTag } ?: servers.firstOrNull()
                ?: error("Нет доступных серверов")
            val answer = Api.vpnConfig(chosen.tag)
            return remember(ctx, servers, chosen, answer.server).let { tag ->
                answer.config.toString() to tag
            }
        }

        val cached = cachedList.servers
        // first() cannot fail here, since the empty list was handled above.
        val chosen = cached.firstOrNull { it.tag == preferredTag } ?: cached.first()
        return try {
            val answer = if (Api.token.isEmpty()) {
                // The 7-second limit means a slow server soon reaches the cached-config fallback.
                Api.guestConfig(guest, chosen.tag, timeoutMs = 7_000)
            } else {
                Api.vpnConfig(chosen.tag, timeoutMs = 7_000)
            }
            // On success the fresh config is cached under the tag that actually answered.
            remember(ctx, cached, chosen, answer.server).let { tag ->
                Cache.remember(ctx, Cache.owner(Api.token, guest), tag, answer.config)
                answer.config.toString() to tag
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            // Сервер недоступен — берём сохранённый конфиг выбранного сервера.
            if (!Api.isServerDown(e)) throw e
            // Only server-down errors fall back; other errors, or no cached config for the tag,
            // rethrow the original exception.
            val old = cachedList.configs[chosen.tag] ?: throw e
            // Set directly because remember is skipped, so the stored server stays unchanged.
            serverName = chosen.name
            return old.toString() to chosen.tag
        }
    }

    /**
     * Запоминает в хранилище тег сервера, который реально ответил.
     */
    private suspend fun remember(ctx: Context, servers: List<Server>, chosen: Server, answered: String): String {
        // Example: chosen "a", server answers "b" present in the list, so "b" is stored and shown;
        // an unknown answer keeps "a".
        val server = servers.firstOrNull { it.tag == answered } ?: chosen
        serverName = server.name
        // Writes only when the stored tag changes.
        if (server.tag != Store.server(ctx)) Store.setServer(ctx, server.tag)
        return server.tag
    }

    private fun closeTunnel() {
        stopWatchingNetwork()
        // Core is stopped before its descriptor is closed.
        Core.stop()
        try {
            // Close errors are ignored; tun is cleared regardless.
            tun?.close()
        } catch (_: Exception) {
        }
        tun = null
    }

    /** Разбирает тоннель и останавливает сервис; при keepError состояние ошибки остаётся. */
    private suspend fun shutdown(keepError: Boolean) {
        closeTunnel()
        if (!keepError) VpnState.disconnected()
        // stopForeground and stopSelf run on the main thread.
        withContext(Dispatchers.Main) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    // --- Lifecycle ---

    override fun onDestroy() {
        // Runs outside the lock: cancels the work, then tears down directly.
        job?.cancel()
        scope.cancel()
        closeTunnel()
        // State is reset only when VpnState still reports the tunnel up.
        if (VpnState.isUp) VpnState.disconnected()
        super.onDestroy()
    }

    /** Разрешение на VPN отозвано: другой VPN или пользователь. */
    override fun onRevoke() {
        job?.cancel()
        // Same locked shutdown path as a user disconnect.
        scope.launch { lock.withLock { shutdown(keepError = false) } }
    }

    private fun notification(text: String, running: Boolean = false): Notification {
        // The channel is created on the first notification and reused afterwards.
        val nm = getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Соединение", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Request codes 0 and 1 keep the open and stop PendingIntents distinct.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, AuraVpnService::class.java).setAction(ACTION_DISCONNECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(space.elroria.vpn.R.drawable.ic_stat_vpn)
            .setContentTitle("AuraVPN")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(open)
            .addAction(0, "Отключить", stop)
        // Таймер с момента подключения.
        if (running) {
            // when is set to now, so the chronometer counts from this post.
            builder.setUsesChronometer(true).setWhen(System.currentTimeMillis()).setShowWhen(true)
        }
        return builder.build()
    }

    companion object {
        const val ACTION_CONNECT = "space.elroria.vpn.CONNECT"
        const val ACTION_DISCONNECT = "space.elroria.vpn.DISCONNECT"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_TAG = "tag"
        const val EXTRA_NAME = "name"

        /**
         * The same MTU is given to the tun builder and to Core.
         */
        private const val MTU = 1500
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL = "aura_vpn"

        /** Просит сервис разобрать тоннель, если он поднят. */
        fun stop(context: Context) {
            // Does nothing unless the state or Core shows a tunnel; startService failures are
            // swallowed.
            if (!VpnState.isUp && !Core.isRunning) return
            runCatching {
                context.startService(
                    Intent(context, AuraVpnService::class.java).setAction(ACTION_DISCONNECT),
                )
            }
        }
    }
}
