/*
 * Drives MainActivity under Robolectric with native graphics against the shared backend, covering
 * the Telegram subscription transfer, the support chat with text and pictures, the info screen's
 * update check, and navigation for signed-in and guest users. Each test starts through launch(),
 * which records its driver so the @After method finishes the activity. Effects outside the app are
 * read through Robolectric shadows: started ACTION_VIEW intents stand for opened links, and a
 * registered content Uri with a faked activity result answers the photo picker. Backend settings a
 * test changes are put back in finally blocks.
 */
package space.elroria.vpn

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import space.elroria.vpn.core.Settings

/** Support chat, Telegram link, info and navigation, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LinkSupportInfoNavTest {
    private val backend get() = TestBackend.backend
    private var driver: AppDriver? = null

    private fun launch() = AppDriver.launch().also { driver = it }

    @After
    fun finish() {
        // Does nothing when a test never launched the app.
        driver?.finish()
    }

    /** Launches the app signed out and logs in as [email] on the sign-in screen. */
    private fun signIn(email: String): AppDriver = launch().also { it.logIn(email) }

    /** The top bar's navigation icon: the topmost clickable that shows no text. */
    private fun AppDriver.tapTopBarIcon() {
        // The candidate is a clickable with neither text nor content description, and the one
        // highest on screen wins; minBy throws if there is none.
        val icon = nodes().filter { n ->
            SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                n.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }.minBy { it.boundsInRoot.top }
        // The action is invoked directly because the icon has no label that tap could find.
        icon.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * nextStartedActivity takes the next started intent off the shadow's queue; only ACTION_VIEW
     * counts, and anything else gives null.
     */
    private fun AppDriver.lastViewed(): String? = shadowOf(activity).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    /** Answers the photo picker with a content Uri of a real [w]x[h] PNG. */
    private fun AppDriver.attachPicture(w: Int, h: Int) {
        // With native graphics the bitmap is real and compresses to an actual PNG.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).drawColor(Color.rgb(40, 120, 200))
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Width and height are run together in the Uri, so 320x200 ends in "/media/320200" and
        // each size has its own Uri.
        val uri = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/$w$h")
        // The app reading this Uri through its content resolver gets these PNG bytes.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        tap("Скриншот")
        // Tapping Скриншот starts the picker for a result; the test answers RESULT_OK with the
        // Uri, as the picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil("the picture attached") { texts().contains("Скриншот прикреплён") }
    }

    /** The size of the JPEG inside a data URL. */
    private fun jpegSize(dataUrl: String): Pair<Int, Int> {
        // The message shows only the first 40 characters, enough to see a wrong prefix.
        assertTrue(dataUrl.take(40), dataUrl.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(dataUrl.substringAfter(","), Base64.DEFAULT)
        // JPEG data starts with the bytes FF D8.
        assertEquals(0xFF.toByte(), bytes[0]); assertEquals(0xD8.toByte(), bytes[1])
        // inJustDecodeBounds reads only the size, without decoding pixels.
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        return o.outWidth to o.outHeight
    }

    /** Telegram ID -> code from the bot (the backend log) -> subscription merged, user refreshed, home. */
    @Test
    fun linkTelegramSubscription() {
        // A fixed e-mail, so no other test in the JVM may use it.
        val email = "link-tg@example.com"
        val app = signIn(email)
        app.openFromSettings("Подписка из Telegram-бота")
        app.waitFor("Перенос подписки из бота")
        assertTrue(app.texts().contains("Подписка из бота"))

        // The ID 123 is refused with the digits message and the code step never appears.
        app.type("Ваш ID в Telegram", "123")
        app.tap("Получить код в Telegram")
        app.waitFor("Введите Telegram ID — это только цифры")
        assertFalse(app.shows("Код из Telegram"))

        app.type("Ваш ID в Telegram", "5551000")
        app.tap("Получить код в Telegram")
        app.waitFor("Код из Telegram")
        // The backend keeps the code it sent for each ID, readable by the test.
        assertTrue(backend.lastTelegramCode(5551000) != null)
        // "Изменить ID" goes back to step 1 with the ID kept; another ID gets its own code.
        app.tap("Изменить ID")
        app.waitFor("Получить код в Telegram")
        assertTrue(app.texts().contains("5551000"))
        app.type("Ваш ID в Telegram", "5551234")
        app.tap("Получить код в Telegram")
        app.waitFor("Код из Telegram")
        // The code for the second ID is the one that must be entered.
        val code = backend.lastTelegramCode(5551234)!!

        app.type("Код из Telegram", code)
        app.tap("Перенести подписку")
        app.waitFor("Подписка из бота подключена — переподключаем VPN")
        app.waitFor("Подключить VPN")
        // After the transfer the account holds the new Telegram ID, a subscription more than 29
        // days ahead and 3 device slots.
        val account = backend.account(email)
        assertEquals(5551234L, account.telegramId)
        assertTrue(account.subscriptionUntil!!.isAfter(Instant.now().plus(Duration.ofDays(29))))
        assertEquals(3, account.devicesLimit)

        // Reopening the screen shows the linked state with its ID instead of the code form.
        app.openFromSettings("Подписка из Telegram-бота")
        app.waitFor("Подписка из бота подключена")
        assertTrue(app.shows("ID 5551234"))
        assertFalse(app.shows("Получить код в Telegram"))
    }

    /** Rule: the resend button waits out its cooldown, counting down each second. */
    @Test
    fun telegramResendCooldown() {
        val app = signIn("link-cooldown@example.com")
        app.openFromSettings("Подписка из Telegram-бота")
        app.type("Ваш ID в Telegram", "7770001")
        app.tap("Получить код в Telegram")
        // The countdown starts at 60 s; the 4 s window allows one or two ticks, and the button
        // stays disabled throughout.
        app.waitFor("Ещё раз через 60 с")
        assertFalse(app.enabled("Ещё раз через"))
        app.waitUntil("the countdown to tick", 4_000) { app.shows("Ещё раз через 59 с") || app.shows("Ещё раз через 58 с") }
        assertFalse(app.enabled("Ещё раз через"))
        assertFalse(app.shows("Отправить снова"))
    }

    /** Support chat: history loads and polls; text and a picture are sent, shown at once and kept by the server. */
    @Test
    fun supportChat() {
        val email = "support-chat@example.com"
        val app = signIn(email)
        // The reply is queued before the chat opens, so it comes with the history load.
        backend.supportReply(email, "Добрый день! Чем помочь?")
        app.tap("Чат")
        app.waitFor("Добрый день! Чем помочь?")

        app.type("Сообщение…", "Не подключается сервер")
        app.tap("Отправить")
        app.waitFor("Не подключается сервер", 4_000) // at once, not on the next poll (12 s)
        // The server stores the message as from "me" with the same text.
        app.waitUntil("the server to keep it") { backend.account(email).support.any { it.from == "me" && it.text == "Не подключается сервер" } }

        // 320x200 is under the 1600 px limit, so the size check below expects it unchanged.
        app.attachPicture(320, 200)
        app.tap("Отправить")
        app.waitUntil("the picture bubble", 4_000) { app.texts().contains("скриншот") }
        // No "Убрать" text remains once the picture has been sent.
        assertFalse(app.texts().contains("Убрать"))
        app.waitUntil("the server to keep the picture") { backend.account(email).support.last { it.from == "me" }.image.isNotEmpty() }
        val sent = backend.account(email).support.last { it.from == "me" }
        // The sent image is a JPEG data URL whose size is read back from its header.
        assertEquals(320 to 200, jpegSize(sent.image))

        // The backend answered the first message itself; the chat shows it on its next poll.
        app.waitFor("Мы получили ваше сообщение", 15_000)
        assertTrue(app.texts().contains("Не подключается сервер"))
    }

    /** Rule: a big picture is sampled and scaled to 1600 px on its longer side before it is sent. */
    @Test
    fun supportPictureScaledDown() {
        val email = "support-big@example.com"
        val app = signIn(email)
        app.tap("Чат")
        app.waitFor("Напишите нам")
        // 4000x1000 has its longer side cut to 1600, so keeping the 4:1 ratio gives 1600x400.
        app.attachPicture(4000, 1000)
        app.tap("Отправить")
        app.waitUntil("the picture bubble") { app.texts().contains("скриншот") }
        // single also checks that the picture went as the only message from "me", with empty text.
        val sent = backend.account(email).support.single { it.from == "me" }
        assertEquals("", sent.text)
        assertEquals(1600 to 400, jpegSize(sent.image))
    }

    /** Info: versions, update check (latest, newer, failed), autoconnect, FAQ and links. */
    @Test
    fun infoScreen() {
        val app = signIn("info@example.com")
        app.openFromSettings("О приложении")
        app.waitFor("У вас последняя версия")
        // The app's own version equals the backend's release, so no update is offered.
        assertTrue(app.screen(), app.shows("Версия 1.4.1 · ядро Xray 25.3.6"))

        // Kept to restore the shared settings in finally.
        val (version, notes) = backend.state.settings.run { version to notes }
        try {
            backend.state.settings.version = "1.5.0"
            backend.state.settings.notes = listOf("Быстрее подключение", "Новые серверы")
            // Leaving and reopening the screen runs the check again against the new release.
            app.back()
            app.tap("О приложении")
            app.waitFor("Доступна версия 1.5.0")
            assertTrue(app.shows("•  Быстрее подключение") && app.shows("•  Новые серверы"))
            app.tap("Скачать обновление")
            // Download opens the backend's settings.url as an ACTION_VIEW intent.
            assertEquals(backend.state.settings.url, app.lastViewed())

            // With the backend stopped the check fails and the download button is gone; finally
            // restarts it and restores version and notes.
            backend.stop()
            app.back()
            app.tap("О приложении")
            app.waitFor("Не удалось проверить обновления")
            assertFalse(app.shows("Скачать обновление"))
        } finally {
            backend.restart()
            backend.state.settings.version = version
            backend.state.settings.notes = notes
        }

        // The screen has exactly one toggle; single throws otherwise. Clicking it must store
        // autoconnect as on.
        val switch = { app.nodes().single { SemanticsProperties.ToggleableState in it.config } }
        switch().config[SemanticsActions.OnClick].action!!.invoke()
        app.waitUntil("autoconnect stored") { runBlocking { Settings.autoconnect(RuntimeEnvironment.getApplication()) } }

        val answer = "Проверьте папку «Спам»"
        assertFalse(app.shows(answer))
        // Each tap on the question toggles its answer open and shut.
        app.tap("Не приходит код на почту")
        assertTrue(app.shows(answer))
        app.tap("Не приходит код на почту")
        assertFalse(app.shows(answer))

        // Both links leave the app as ACTION_VIEW intents.
        app.tap("Наш Telegram-канал")
        assertEquals("https://t.me/example_channel", app.lastViewed())
        app.tap("Поддержка в Telegram")
        assertEquals("https://t.me/example_support", app.lastViewed())
    }

    /** Rule: releases are compared part by part as numbers, missing parts counting as 0. */
    @Test
    fun updateCheckComparesVersions() {
        val app = signIn("versions@example.com")
        val version = backend.state.settings.version
        // Sets the release, opens the info screen, waits until the check ends, reads its status
        // line, then goes back.
        fun statusFor(release: String): String {
            backend.state.settings.version = release
            app.openFromSettings("О приложении")
            app.waitUntil("the update status") { !app.shows("Проверяем обновления") }
            return app.texts().first { it.startsWith("Доступна") || it.startsWith("У вас") || it.startsWith("Не удалось") }
                .also { app.back() }
        }
        try {
            assertEquals("Доступна версия 1.10", statusFor("1.10"))
            assertEquals("У вас последняя версия", statusFor("1.4.1.0"))
            assertEquals("У вас последняя версия", statusFor("1.4.0.9"))
        } finally {
            backend.state.settings.version = version
        }
    }

    /** Navigation: bottom bar tabs, settings routes with their titles, back and the top bar arrow. */
    @Test
    fun navigation() {
        val app = signIn("nav@example.com")
        app.tap("Магазин")
        // The shop is only checked by home's and settings' texts being gone.
        app.waitUntil("the shop") { !app.shows("Подключить VPN") && !app.shows("Подписка из Telegram-бота") }
        app.tap("Чат")
        app.waitFor("Напишите нам")
        app.tap("Настройки")
        app.waitFor("Подписка из Telegram-бота")
        app.tap("Главная")
        app.waitFor("Подключить VPN")

        // A settings text; its absence shows a route left the settings screen.
        val menu = "Перенести подписку из бота в приложение"
        val routes = listOf(
            "Подписка до" to "Профиль",
            "Подписка из Telegram-бота" to "Подписка из бота",
            "Промокод или подарок" to "Промокод или подарок",
            "Реферальная программа" to "Реферальная программа",
            "Мои устройства" to "Мои устройства",
            "Безопасность аккаунта" to "Безопасность аккаунта",
            "О приложении" to "О приложении",
        )
        routes.forEachIndexed { i, (item, title) ->
            app.openFromSettings(item)
            app.waitUntil("the $title screen") { !app.shows(menu) && app.texts().contains(title) }
            // Even indexes go back with the system back, odd ones with the top bar arrow: 4 and 3
            // of the 7 routes.
            if (i % 2 == 0) app.back() else app.tapTopBarIcon()
            app.waitFor(menu)
        }
    }

    /** Navigation for a guest: account-only routes show NeedAccountScreen, info stays open, "Создать аккаунт" leaves guest mode. */
    @Test
    fun guestNavigation() {
        val app = launch()
        app.tap("Войти по ссылке")
        app.type("Ссылка", "https://sub.example.net/s/guest-demo")
        app.tap("Подключиться по ссылке")
        // The link login lands on home, whose connect button shows.
        app.waitFor("Подключить VPN")
        val locked = "Этот раздел доступен с аккаунтом"
        app.tap("Магазин")
        app.waitFor(locked)
        app.tap("Чат")
        // The locked chat also shows its "Поддержка" title.
        app.waitUntil("support locked") { app.shows(locked) && app.texts().contains("Поддержка") }
        for (item in listOf("Подписка из Telegram-бота", "Мои устройства", "Безопасность аккаунта")) {
            app.openFromSettings(item)
            app.waitFor(locked)
            app.back()
        }
        // After the loop the app is on settings, where the info screen opens with no lock.
        app.tap("О приложении")
        app.waitFor("У вас последняя версия")
        assertFalse(app.shows(locked))
        app.back()
        app.tap("Подписка из Telegram-бота")
        // On a locked route, "Создать аккаунт" leaves guest mode and returns to the sign-in
        // screen.
        app.tap("Создать аккаунт")
        app.waitFor("Войдите, чтобы подключиться")
    }
}
