/*
 * Drives the app under Robolectric against the backend shared by every test in the JVM
 * (TestBackend.backend), covering sign-in by a subscription link, the home server list, its cache,
 * pings, outage handling and subscription banners. Tests change backend state directly (accounts,
 * the server list, settings flags), start the app through AppDriver, then read the Compose
 * semantics tree: row scrolls the list to find a clickable row's merged text, and waitLong moves
 * looper time on so the app's coroutine delays pass. Backend stops, restarts and setting changes
 * are undone in finally blocks so later tests find it as before. The last two tests call Cache and
 * Ping directly, without any screen.
 */
package space.elroria.vpn

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.Account
import backend.ServerNode
import backend.State
import java.net.ServerSocket
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.elroria.vpn.api.Server
import space.elroria.vpn.core.Cache
import space.elroria.vpn.core.Ping
import space.elroria.vpn.core.Store

/** The guest link and the server list on home, and the cache and ping rules under them. */
@RunWith(RobolectricTestRunner::class)
class GuestServersTest {
    /**
     * A getter, so each use reads TestBackend.backend as it stands at that moment.
     */
    private val backend get() = TestBackend.backend
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** A fresh verified account (changed by [setup]) whose token is stored, as after signing in; then the app starts. */
    private fun launchSignedIn(email: String, setup: (Account) -> Unit = {}): Pair<AppDriver, String> {
        // setup runs on the new Account before the token is taken and the app starts, so a change
        // such as devicesLimit = 0 is already in place on the app's first load.
        setup(backend.createUser(email))
        val token = backend.tokenFor(email)
        // The token is returned too, so a test can look up the cache stored under its owner.
        return AppDriver.launchSignedIn(token) to token
    }

    /** The servers the app cached for [token]'s owner. */
    private fun cachedServers(token: String) = Cache.load(ctx, Cache.owner(token, ""))?.servers?.map { it.tag }

    /** Scrolls the server list by [dy] pixels (up when negative), as a finger would. */
    private fun scroll(app: AppDriver, dy: Float) {
        // The first node exposing ScrollBy is the scrollable list; dy is applied on the vertical
        // axis only, and when no node can scroll nothing happens. idle lets the list recompose
        // before the next read.
        app.nodes().firstOrNull { SemanticsActions.ScrollBy in it.config }?.let { it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, dy) }
        app.idle()
    }

    /** The merged texts of the server row that starts with [name], scrolling the list to it ("" when not listed). */
    private fun row(app: AppDriver, name: String): String {
        // Only clickable nodes count as rows; each row's Text values are joined with spaces, and
        // the first whose merged text starts with name is taken.
        fun find() = app.nodes()
            .filter { SemanticsActions.OnClick in it.config }
            .map { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text } }
            .firstOrNull { it.startsWith(name) }
        // Looks in place first, then far down, then far up, so a row off screen in either
        // direction is found; after a miss the list is left scrolled to its top.
        for (dy in listOf(0f, 10_000f, -10_000f)) {
            if (dy != 0f) scroll(app, dy)
            find()?.let { return it }
        }
        // "" stands for not listed; callers check isNotEmpty or compare with "".
        return ""
    }

    /**
     * Moves looper time (where the app's coroutine delays run) on by up to [looperMs] in 500 ms
     * steps, then no further, until [condition] holds.
     */
    private fun waitLong(app: AppDriver, what: String, looperMs: Long, condition: () -> Boolean) {
        // The 15 s wall-clock limit bounds the loop whatever the looper time, so a condition that
        // never holds fails with the screen's texts.
        val end = System.currentTimeMillis() + 15_000
        var spent = 0L
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${app.screen()}")
            // With looperMs = 32_000 the first 64 passes each add 500 ms; after that step is 0 and
            // the loop only idles and polls until the wall-clock limit.
            val step = if (spent < looperMs) 500L else 0L
            spent += step
            // The 10 ms sleep gives work on other threads time to progress between checks.
            app.idle(step); Thread.sleep(10)
        }
    }

    private fun linkLogin(app: AppDriver, link: String, open: Boolean = false) {
        // open taps the entry button first; it is only needed when the link form is not already
        // showing.
        if (open) app.tap("Войти по ссылке")
        app.type("Ссылка", link)
        app.tap("Подключиться по ссылке")
    }

    /**
     * Store.guestSub suspends, hence runBlocking; "" means no guest link is stored.
     */
    private fun guestSub() = runBlocking { Store.guestSub(ctx) }

    @Test
    fun guestSignsInByLinkAndLeavesGuestMode() {
        val app = AppDriver.launch()
        // An http link is refused with the scheme message; the second link passes that check but
        // is refused as not found.
        linkLogin(app, "http://sub.example.net/s/guest-demo", open = true)
        app.waitFor("Ссылка должна начинаться с https://")
        linkLogin(app, "https://sub.example.net/s/unknown")
        app.waitFor("Подписка не найдена")
        // After both refusals no link is stored and the link form stays open.
        assertEquals("a rejected link is not saved", "", guestSub())
        assertTrue(app.shows("Подключиться по ссылке"))

        // The demo link yields three servers; Казахстан, listed for accounts, is absent here.
        linkLogin(app, State.DEMO_GUEST_LINK)
        app.waitUntil("the link's 3 servers") { row(app, "Финляндия").isNotEmpty() }
        assertTrue(row(app, "Германия").isNotEmpty() && row(app, "Нидерланды").isNotEmpty())
        assertEquals("", row(app, "Казахстан"))
        assertTrue(app.shows("Вы подключены по ссылке-подписке"))
        assertEquals(State.DEMO_GUEST_LINK, guestSub())

        // Shop and chat need an account; "Создать аккаунт" on the locked screen clears the stored
        // link and returns to the sign-in screen.
        for (tab in listOf("Магазин", "Чат")) {
            app.tap(tab)
            app.waitFor("Этот раздел доступен с аккаунтом")
        }
        app.tap("Создать аккаунт")
        app.waitFor("Войти по ссылке")
        assertEquals("", guestSub())

        // The home banner's action leaves guest mode too.
        linkLogin(app, State.DEMO_GUEST_LINK, open = true)
        app.waitFor("Вы подключены по ссылке-подписке")
        app.tap("Создать аккаунт")
        app.waitFor("Войти по ссылке")
        assertEquals("", guestSub())
    }

    @Test
    fun homeListLoadsCachesSelectsPingsRefreshesAndSurvivesOutage() {
        val (app, token) = launchSignedIn("home-${System.nanoTime()}@example.com")
        app.waitUntil("the 4 servers") { listOf("Германия", "Нидерланды", "Финляндия", "Казахстан").all { row(app, it).isNotEmpty() } }
        // The cache keeps the servers in the backend's order under the owner derived from the
        // token.
        assertEquals(listOf("de-1", "nl-1", "fi-1", "kz-1"), cachedServers(token))
        app.tap("Нидерланды")
        // Tapping a row stores its tag as the chosen server.
        app.waitUntil("nl-1 stored") { runBlocking { Store.server(ctx) } == "nl-1" }

        // A node added to the shared backend at run time; it is removed and closed in the outer
        // finally so later tests see the usual four.
        val extra = ServerNode("se-1", "Швеция", "SE")
        backend.state.servers += extra
        try {
            app.tap("Обновить")
            // "—" in a row marks a server with no ping result yet.
            app.waitUntil("the new server, not pinged yet") { row(app, "Швеция").contains("—") }
            app.tap("Пинг")
            app.waitUntil("its ping from a TCP handshake") { row(app, "Швеция").contains(" мс") }

            backend.stop()
            try {
                // With the backend stopped, the restarted app draws its list from the cache, so
                // Швеция and the nl-1 choice are still there beside the offline banner.
                app.restart()
                // The banner goes in above the list drawn from the cache; the list shows it at its top.
                app.waitFor("Нет связи с сервером AuraVPN")
                assertTrue(app.shows("обновлены"))
                assertTrue(row(app, "Швеция").isNotEmpty())
                assertEquals("the choice survives a restart", "nl-1", app.vm.active.value)
            } finally {
                // Restarted in finally so a failed assertion never leaves the shared backend down.
                backend.restart()
            }
            // The retry loop (retries after 10 s, then 20 s more) brings the list back by itself.
            waitLong(app, "the retry loop", looperMs = 32_000) { !app.vm.offline.value && !app.shows("Нет связи с сервером AuraVPN") }
        } finally {
            backend.state.servers -= extra
            extra.close()
        }
    }

    @Test
    fun plainListOn404DeviceLimitAndOfflineWithoutCache() {
        // With the bundle turned off the app reads the plain GET /servers list (the log entry
        // proves the call) and still caches all 4 servers.
        backend.state.settings.bundleAvailable = false
        try {
            val (app, token) = launchSignedIn("plain-${System.nanoTime()}@example.com")
            app.waitUntil("the plain list") { row(app, "Казахстан").isNotEmpty() }
            assertTrue(backend.log.any { it == "GET /servers -> 200" })
            assertEquals(4, cachedServers(token)?.size)
        } finally {
            backend.state.settings.bundleAvailable = true
        }

        // A device limit of 0 makes the first load report no free slot; the banner's button opens
        // the devices screen.
        val (full, _) = launchSignedIn("full-${System.nanoTime()}@example.com") { it.devicesLimit = 0 }
        full.waitFor("Все места для устройств заняты")
        full.tap("Открыть устройства")
        full.waitFor("Мои устройства")

        backend.stop()
        try {
            // A fresh account has no cache, so with the backend down the app shows that the server
            // is unavailable instead of a list.
            val (app, _) = launchSignedIn("down-${System.nanoTime()}@example.com")
            app.waitFor("Сервер AuraVPN недоступен")
        } finally {
            backend.restart()
        }
    }

    @Test
    fun subscriptionBannersOpenTheShop() {
        val email = "banner-${System.nanoTime()}@example.com"
        val (app, _) = launchSignedIn(email)
        val a = backend.account(email)
        // Each case changes the same Account, then a restart reloads it and the matching banner
        // and button must show; 47 hours reads as 2 days.
        val cases = listOf<Pair<() -> Unit, Pair<String, String>>>(
            { a.subscriptionUntil = Instant.now().plus(Duration.ofHours(47)) } to ("Подписка заканчивается через 2 дн." to "Продлить"),
            { a.subscriptionUntil = Instant.now().minusSeconds(3600) } to ("Подписка закончилась" to "Продлить"),
            { a.subscriptionUntil = Instant.now().plus(Duration.ofDays(2)); a.trafficUsedGb = a.trafficLimitGb } to
                ("Трафик пробного периода закончился" to "Выбрать подписку"),
        )
        // The changes add up: the third case sets a future date again after the second expired it,
        // leaving only the used-up traffic to report.
        for ((change, expected) in cases) {
            change()
            app.restart()
            app.waitFor(expected.first)
            app.tap(expected.second)
            // "1 месяц" is a shop item, so seeing it proves the button opened the shop.
            app.waitFor("1 месяц")
        }
    }

    @Test
    fun cacheBelongsToItsOwnerAndMergesConfigs() {
        // A JWT-shaped token "h.<claims>.s" whose middle part is {"sub":"u1"} in unpadded
        // base64url; the owner takes sub, giving "a:u1".
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"u1"}""".toByteArray())
        val a = Cache.owner("h.$claims.s", "https://x")
        assertEquals("a:u1", a)
        // A token that is not a JWT still gives an account owner, "a:?"; with no token the link
        // names a guest owner, and with neither the owner is "".
        assertEquals("a:?", Cache.owner("not-a-jwt", ""))
        val g = Cache.owner("", "https://x")
        assertEquals("g:https://x", g)
        assertEquals("", Cache.owner("", ""))

        fun srv(vararg tags: String) = tags.map { Server(it, it) }
        fun cfg(vararg tags: String) = tags.associateWith { JsonPrimitive("cfg-$it") }
        Cache.save(ctx, a, srv("a", "b"), cfg("a", "b"), true, 100)
        // The second save has configs only for c, yet a keeps its earlier config while b, no
        // longer listed, is dropped; refreshHours takes the newest value, 5.
        Cache.save(ctx, a, srv("a", "c"), cfg("c"), true, 5)
        val saved = Cache.load(ctx, a)!!
        assertEquals(setOf("a", "c"), saved.configs.keys)
        assertEquals(5, saved.refreshHours)
        assertNull("another owner's cache reads as empty", Cache.load(ctx, g))
        // Writing under the guest owner leaves the account's config untouched, while remember for
        // the same owner replaces it; configs come back as JSON text, hence the quotes.
        Cache.remember(ctx, g, "a", JsonPrimitive("guest"))
        assertEquals("\"cfg-a\"", Cache.config(ctx, a, "a"))
        Cache.remember(ctx, a, "a", JsonPrimitive("new"))
        assertEquals("\"new\"", Cache.config(ctx, a, "a"))
        // An empty owner saves nothing and returns null.
        assertNull(Cache.save(ctx, "", srv("a"), cfg("a"), true, 3))

        // Saving for an inactive subscription drops configs and makes remember store none, and a
        // refresh of 0 hours reads back as 1.
        Cache.save(ctx, a, srv("a"), cfg("a"), false, 0)
        Cache.remember(ctx, a, "a", JsonPrimitive("x"))
        assertNull("no configs kept for an inactive subscription", Cache.config(ctx, a, "a"))
        assertEquals(1, Cache.load(ctx, a)!!.refreshHours)
    }

    @Test
    fun pingTimesTcpHandshakesAndReadsPingOutput() {
        // The port is bound and freed at once, so nothing listens on it and its ping comes back
        // null.
        val closed = ServerSocket(0).use { it.localPort }
        val servers = backend.state.servers.map { Server(it.tag, it.name, address = it.address, port = it.port) } +
            Server("down", "down", address = "127.0.0.1", port = closed) + Server("blank", "blank")
        val got = mutableMapOf<String, Int?>()
        // The map is guarded in case callbacks arrive from several threads.
        runBlocking { Ping.all(servers) { tag, ms -> synchronized(got) { got[tag] = ms } } }
        assertEquals(backend.state.servers.map { it.tag }.toSet() + "down", got.keys)
        // A live node reports at least 1 ms, even for a handshake under a millisecond.
        backend.state.servers.forEach { assertTrue(it.tag, (got[it.tag] ?: 0) >= 1) }
        assertNull(got["down"])

        // The private TIME regex is read by reflection so both "time=12.3" and "time<1" forms of
        // ping output can be checked.
        val time = Ping::class.java.getDeclaredField("TIME").apply { isAccessible = true }.get(Ping) as Regex
        assertEquals("12.3", time.find("64 bytes from 1.1.1.1: icmp_seq=1 ttl=57 time=12.3 ms")?.groupValues?.get(1))
        assertEquals("1", time.find("64 bytes from ::1: icmp_seq=1 ttl=64 time<1 ms")?.groupValues?.get(1))
        // An argument that is not a host gives no parsed time, so icmp returns null.
        assertNull(runBlocking { Ping.icmp("-c") })
    }
}
