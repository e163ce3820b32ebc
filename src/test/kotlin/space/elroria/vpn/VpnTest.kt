/*
 * Checks the VPN path under Robolectric, either through AppDriver taps against TestBackend or by
 * calling the service and core directly. ShadowVpnService.setPrepareResult(null) stands for
 * consent already given, and a non-null intent stands for a consent dialog.
 * ShadowVpnServiceBuilder.established counts tunnels built, and LibXray.running holds the JSON
 * config the core runs with, or null once stopped. The DataStore, Core and VpnState are shared
 * across the process, so tests that skip AppDriver call fresh() first. For boot starts with no
 * activity, waitService and hostRun play the system by pumping the main looper and polling.
 */
package space.elroria.vpn

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import java.io.File
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import space.elroria.vpn.api.Api
import space.elroria.vpn.core.AuraVpnService
import space.elroria.vpn.core.Cache
import space.elroria.vpn.core.Core
import space.elroria.vpn.core.Settings
import space.elroria.vpn.core.Store
import space.elroria.vpn.core.VpnState
import space.elroria.vpn.core.VpnStatus
import space.elroria.vpn.core.XrayConfig
import tun.ShadowVpnServiceBuilder

/** Connect/disconnect, autoconnect and boot start, reconnect, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
class VpnTest {
    // Started before anything reads Api (its BASE is read once).
    private val backend = TestBackend.backend
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** What an earlier test in this process left: the one DataStore, the core, the tunnel state. */
    private fun fresh() {
        // Resets the single DataStore that every test in the process shares.
        AppDriver.freshStore()
        Core.stop()
        VpnState.disconnected()
    }

    /** Stores a fresh account's token (what signing in leaves), then starts the app on home. */
    private fun signedIn(email: String, consent: Boolean = true): AppDriver {
        backend.createUser(email)
        // Without this, prepare yields an intent and connecting first shows the consent dialog.
        if (consent) ShadowVpnService.setPrepareResult(null)
        // The first server's name showing means home has loaded.
        return AppDriver.launchSignedIn(backend.tokenFor(email)).also { it.waitFor("Германия") }
    }

    /** Answers the system's VPN consent dialog (started for a result, next to the notification permission request). */
    private fun AppDriver.answerConsent(result: Int) {
        var asked: Intent? = null
        waitUntil("the VPN consent") {
            // Drains the queue of activities started for a result until it finds one that is not
            // the notification-permission request; generateSequence stops at the first null.
            asked = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }?.intent
            asked != null
        }
        // Delivers the answer to the activity as the system would after the dialog.
        shadowOf(activity).receiveResult(asked, result, null)
        idle()
    }

    /**
     * The service the driver has bound; fails if none is running.
     */
    private fun AppDriver.notification(): Notification = shadowOf(vpn!!.get()).lastForegroundNotification

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Plays the host for a service started with no activity around (boot) until [until] holds. */
    private fun hostRun(until: (AuraVpnService) -> Boolean): AuraVpnService {
        // The intent BootReceiver started; null fails the test.
        val started = waitService() ?: throw AssertionError("no service started")
        // create() then startCommand with flags 0 and start id 1, as a host would for a first
        // start.
        val service = Robolectric.buildService(AuraVpnService::class.java, started).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 10_000
        while (!until(service.get())) {
            // The failure message carries VpnState's status and error to show where it stopped.
            assertTrue("timed out; state ${VpnState.status.value} ${VpnState.error.value}", System.currentTimeMillis() < end)
            // Runs queued main-thread work, then sleeps briefly so background coroutines can
            // progress.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        return service.get()
    }

    private fun waitService(ms: Long = 3_000): Intent? {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Taking the intent consumes it, so a later call sees only newer starts.
            shadowOf(ctx).nextStartedService?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    // Power button -> consent (refused, then given) -> service -> tun -> core -> connected; disconnect.
    @Test
    fun connectAndDisconnect() {
        // No consent given in advance, so the first tap opens the consent dialog.
        val app = signedIn("vpn-connect@example.net", consent = false)
        app.tap("Подключить VPN")
        app.answerConsent(Activity.RESULT_CANCELED)
        app.waitFor("Нужно разрешить создание VPN-подключения")
        assertNull(app.vpn)
        // The notification permission is requested alongside the consent, as the only permission
        // asked for.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(app.activity).lastRequestedPermission.requestedPermissions.single())

        app.tap("Подключить VPN")
        app.answerConsent(Activity.RESULT_OK)
        app.waitFor("Подключено · Германия")
        val core = LibXray.running!!
        // The core runs with a single inbound, the tunnel, and the account's uuid in its
        // outbounds.
        assertEquals("tun", core["inbounds"]!!.jsonArray.single().jsonObject["protocol"]!!.jsonPrimitive.content)
        assertTrue(core["outbounds"].toString().contains(backend.account("vpn-connect@example.net").uuid))
        assertNotNull(core["env"]!!.jsonObject["xray.location.asset"])
        val n = app.notification()
        assertEquals("Германия", n.text())
        assertEquals(R.drawable.ic_stat_vpn, n.smallIcon.resId)
        assertEquals("Отключить", n.actions.single().title)
        // The notification's one action sends the service's disconnect action.
        assertEquals(AuraVpnService.ACTION_DISCONNECT, shadowOf(n.actions.single().actionIntent).savedIntent.action)
        // A timer between 00:00:01 and 00:00:09 shows the connection time is counting.
        app.waitUntil("the timer") { app.texts().any { it.matches(Regex("00:00:0[1-9]")) } }

        // Kept before disconnecting, since app.vpn turns null once the service is gone.
        val service = app.vpn!!.get()
        app.tap("Отключить VPN")
        app.waitUntil("the service gone") { app.vpn == null }
        app.waitFor("Не подключено")
        assertNull(LibXray.running)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    // Error path: a full device list reaches the snackbar and opens the devices screen.
    @Test
    fun connectRefusedForDeviceLimitOpensDevices() {
        val email = "vpn-devices@example.net"
        val app = signedIn(email)
        // Set after sign-in, so the limit of 0 only meets the connect request.
        backend.account(email).apply { devicesLimit = 0; devices.clear() }
        app.tap("Подключить VPN")
        app.waitFor("Все места для устройств заняты")
        app.waitFor("Мои устройства")
        assertNull(app.vpn)
    }

    // Offline: the backend is down, the config cached for the server still connects.
    @Test
    fun offlineConnectUsesCachedConfig() {
        val app = signedIn("vpn-offline@example.net")
        backend.stop()
        try {
            app.tap("Подключить VPN")
            app.waitFor("Подключено · Германия")
            // The account's uuid in the running config shows that the cached config itself was
            // used.
            assertTrue(LibXray.running.toString().contains(backend.account("vpn-offline@example.net").uuid))
        } finally {
            backend.restart()
        }
    }

    // The Info switch stores the setting; the next start connects to the active server by itself.
    @Test
    fun autoconnectOnNextStart() {
        val app = signedIn("vpn-auto@example.net")
        app.tap("Нидерланды")
        app.tap("Настройки")
        app.tap("О приложении")
        // The autoconnect switch is found as the first node with a toggle state.
        app.waitUntil("the switch") { app.nodes().any { SemanticsProperties.ToggleableState in it.config } }
        app.nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        app.waitUntil("the stored setting") { runBlocking { Settings.autoconnect(ctx) } }
        // Turning the setting on does not connect right away.
        assertNull(app.vpn)

        app.restart()
        app.waitFor("Подключено · Нидерланды")
        assertEquals("nl-1", VpnState.server.value)
        app.tap("Отключить VPN")
        app.waitFor("Не подключено")
        // Gives a late state change time to show before checking the final status.
        app.settle(300)
        assertEquals(VpnStatus.DISCONNECTED, VpnState.status.value)
    }

    // Boot: BootReceiver (from the manifest) starts the service, which picks the stored server itself.
    @Test
    fun bootConnectsToStoredServer() {
        // This test uses no AppDriver, so earlier tests' store, core and tunnel state are reset
        // here.
        fresh()
        backend.createUser("vpn-boot@example.net")
        runBlocking {
            Store.setToken(ctx, backend.tokenFor("vpn-boot@example.net"))
            Store.setServer(ctx, "fi-1")
            Settings.setAutoconnect(ctx, true)
        }
        ShadowVpnService.setPrepareResult(null)
        // Delivered to BootReceiver as declared in the manifest; no activity is started.
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val service = hostRun { shadowOf(it).lastForegroundNotification?.text() == "Финляндия" }
        assertEquals(VpnStatus.CONNECTED, VpnState.status.value)
        assertEquals("fi-1", VpnState.server.value)
        assertNotNull(LibXray.running)
        // With no host around, the service is torn down by hand, which stops its core and tunnel.
        service.onDestroy()
    }

    // BootReceiver's guards: no start without the setting, without an account or guest link, or without consent.
    @Test
    fun bootStartsNothingWhenAGuardFails() {
        fresh()
        val token = backend.createUser("vpn-boot2@example.net").let { backend.tokenFor(it.email) }
        // Each boot waits only 500 ms for a service start.
        fun boot(): Intent? { ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED)); return waitService(500) }
        ShadowVpnService.setPrepareResult(null)
        runBlocking { Store.setToken(ctx, token) }
        // The guards are opened one at a time: first only a token, then the setting without a
        // token, then a guest link without consent, and last all of them.
        assertNull("setting off", boot())
        runBlocking { Settings.setAutoconnect(ctx, true); Store.setToken(ctx, "") }
        assertNull("signed out", boot())
        runBlocking { Store.setGuestSub(ctx, "https://sub.example.net/s/guest-demo") }
        ShadowVpnService.setPrepareResult(Intent("consent"))
        assertNull("no consent", boot())
        ShadowVpnService.setPrepareResult(null)
        assertNotNull("guest link", boot())
    }

    // The subscription changes while the VPN is up (Telegram link) -> reconnect through a new tunnel.
    @Test
    fun reconnectAfterTelegramLink() {
        val app = signedIn("vpn-reconnect@example.net")
        app.tap("Подключить VPN")
        app.waitFor("Подключено · Германия")
        val tunnels = ShadowVpnServiceBuilder.established
        // Between 700 000 000 and 700 099 999, varying with the clock from run to run.
        val tg = 700_000_000L + System.nanoTime() % 100_000
        app.tap("Настройки")
        app.tap("Подписка из Telegram-бота")
        app.type("Ваш ID в Telegram", tg.toString())
        app.tap("Получить код в Telegram")
        app.waitFor("Введите его здесь")
        // The code the backend issued for this Telegram id.
        app.type("Код из Telegram", backend.lastTelegramCode(tg)!!)
        app.tap("Перенести подписку")
        // Exactly one more tunnel than before, and connected again.
        app.waitUntil("a second tunnel") { ShadowVpnServiceBuilder.established == tunnels + 1 && VpnState.status.value == VpnStatus.CONNECTED }
        app.waitFor("Подключено · Германия")
        assertEquals("de-1", VpnState.server.value)
    }

    // fetchLast: nothing stored; guest link without servers (a pausable text); stored server fetched;
    // with a cache: an unlisted stored server falls back to the first, offline the cached config is used.
    @Test
    fun fetchLastChoosesServerAndFallsBackToCache() {
        fresh()
        // Built and created only; fetchLast is called directly with no start command.
        val service = Robolectric.buildService(AuraVpnService::class.java).create().get()
        fun fetch() = runBlocking { runCatching { service.fetchLast() } }
        assertEquals("Войдите в приложение, чтобы подключиться", fetch().exceptionOrNull()?.message)

        backend.addGuestLink("https://sub.example.net/s/vpn-empty", emptyList())
        runBlocking { Store.setGuestSub(ctx, "https://sub.example.net/s/vpn-empty") }
        val empty = fetch().exceptionOrNull()?.message.orEmpty()
        // The empty guest link's error is one that isPausable treats as pausable.
        assertTrue(empty, VpnState.isPausable(empty))

        val token = backend.createUser("vpn-fetch@example.net").let { backend.tokenFor(it.email) }
        runBlocking { Store.setToken(ctx, token); Store.setServer(ctx, "nl-1") }
        // fetchLast returns the config text paired with the server id.
        assertEquals("nl-1", fetch().getOrThrow().second)

        val owner = Cache.owner(token, "")
        val servers = runBlocking { Api.servers() }
        // A config that only this test writes, told apart by "cached": true.
        val marker = JsonObject(mapOf("outbounds" to JsonArray(emptyList()), "cached" to JsonPrimitive(true)))
        Cache.save(ctx, owner, servers, mapOf("de-1" to marker), true, 3)
        // A server id not in the list, so fetchLast must fall back.
        runBlocking { Store.setServer(ctx, "gone-1") }
        backend.stop()
        try {
            // Offline, the unlisted server falls back to the first listed one, de-1, and the
            // cached config is returned unchanged.
            assertEquals(marker.toString() to "de-1", fetch().getOrThrow())
        } finally {
            backend.restart()
        }
        // With the backend back, a fresh config replaces the marker in the cache and de-1 becomes
        // the stored server.
        val fresh = fetch().getOrThrow()
        assertEquals("de-1", fresh.second)
        assertFalse(fresh.first.contains("cached"))
        assertEquals(fresh.first, Cache.config(ctx, owner, "de-1"))
        assertEquals("de-1", runBlocking { Store.server(ctx) })
    }

    @Test
    fun forAndroidRewritesTheServerConfig() {
        val base = """{"log":{"loglevel":"debug","access":"/tmp/a.log"},"metrics":{"tag":"metrics_in"},
            "inbounds":[{"tag":"socks_in","protocol":"socks"}],"outbounds":[{"tag":"proxy"}],
            "env":{"xray.tun.fd":"3","keep":"1"},"routing":{"domainStrategy":"AsIs","rules":[
            {"inboundTag":["socks_in"],"outboundTag":"proxy"},{"inboundTag":["metrics_in"],"outboundTag":"api"},
            {"inboundTag":["metrics_in","http_in","dns_in"],"outboundTag":"dns"},{"inboundTag":"dns_in","outboundTag":"d"},
            {"ip":["geoip:private"],"outboundTag":"direct"}]}}"""
        // Rewritten for tunnel fd 42, MTU 1400 and asset path "/geo".
        val out = Api.json.parseToJsonElement(XrayConfig.forAndroid(base, 42, 1400, "/geo")).jsonObject
        // The access log is turned off and the log level is kept.
        assertEquals("""{"loglevel":"debug","access":"none"}""", out["log"].toString())
        assertNull(out["metrics"])
        // All the server's inbounds give way to a single tun inbound tagged tun-in.
        val tun = out["inbounds"]!!.jsonArray.single().jsonObject
        assertEquals("tun-in", tun["tag"]!!.jsonPrimitive.content)
        assertEquals("1400", tun["settings"]!!.jsonObject["mtu"].toString())
        // The fd is replaced in place, other keys are kept and the asset path is appended.
        assertEquals("""{"xray.tun.fd":"42","keep":"1","xray.location.asset":"/geo"}""", out["env"].toString())
        val routing = out["routing"]!!.jsonObject
        assertEquals("\"AsIs\"", routing["domainStrategy"].toString())
        // The rule for socks_in now names tun-in; the rule only for metrics_in is gone; metrics_in
        // is dropped from the mixed list; string tags and rules without a tag stay as they were.
        assertEquals(
            listOf("""["tun-in"]""", """["dns_in","tun-in"]""", "\"dns_in\"", "null"),
            routing["rules"]!!.jsonArray.map { it.jsonObject["inboundTag"].toString() },
        )
        assertEquals("""[{"tag":"proxy"}]""", out["outbounds"].toString())
    }

    // Core finds the apiVersion the core understands, reads its replies, and stops with the same version.
    @Test
    fun coreProbesApiVersionAndReadsReplies() {
        // Private static fields read by reflection; forget() clears them so the next call probes
        // the version again.
        val version = Core::class.java.getDeclaredField("apiVersion").apply { isAccessible = true }
        val cache = Core::class.java.getDeclaredField("versionCache").apply { isAccessible = true }
        fun forget() { version.setInt(null, 0); cache.set(null, null) }
        Core.stop()
        forget()
        // The fake core reports API version 4; the finally block puts back 3.
        LibXray.apiVersion = 4
        try {
            assertEquals(LibXray.VERSION, Core.version())
            val service = Robolectric.buildService(AuraVpnService::class.java).create().get()
            val tun = ParcelFileDescriptor.open(File.createTempFile("tun", ".dev"), ParcelFileDescriptor.MODE_READ_WRITE)
            // A config with no outbounds is refused and the core is not started.
            val failed = runCatching { Core.start(service, """{"log":{}}""", tun, 1500) }.exceptionOrNull()
            assertEquals("no outbounds", failed?.message)
            assertFalse(Core.isRunning)
            Core.start(service, """{"outbounds":[{"tag":"proxy"}]}""", tun, 1500)
            assertTrue(Core.isRunning && LibXray.running != null)
            Core.stop()
            assertNull(LibXray.running)
        } finally {
            LibXray.apiVersion = 3
            Core.stop()
            forget()
        }
    }

    @Test
    fun vpnStateTransitions() = runBlocking {
        VpnState.failed("old")
        VpnState.connecting("nl-1")
        // Connecting clears the old error, and isUp already holds while connecting.
        assertEquals(listOf(VpnStatus.CONNECTING, "", "nl-1", true), listOf(VpnState.status.value, VpnState.error.value, VpnState.server.value, VpnState.isUp))
        VpnState.connected()
        assertTrue(VpnState.since.value > 0 && VpnState.isUp)
        // UNDISPATCHED starts collecting at once, before failed() below emits, so the event is not
        // missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { VpnState.errors.first() }
        VpnState.failed("boom")
        assertEquals("boom", event.await())
        // A failure resets the connected-since time to 0 and isUp to false.
        assertEquals(listOf(VpnStatus.ERROR, "boom", 0L, false), listOf(VpnState.status.value, VpnState.error.value, VpnState.since.value, VpnState.isUp))
        VpnState.disconnected()
        assertEquals(VpnStatus.DISCONNECTED, VpnState.status.value)
    }
}
