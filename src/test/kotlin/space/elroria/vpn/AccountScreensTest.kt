/*
 * Robolectric UI tests that run the whole app against an in-process backend. Each test creates an
 * account in `TestBackend` (optionally seeding it), signs in through the real sign-in screen, and
 * moves around with `AppDriver`. It then checks both the texts on screen and the backend's stored
 * state. The helpers `signIn` and `has` are shared by all the test classes. `AccountRulesTest`
 * also checks the date, day-count and money formatters directly, and reaches private device-look
 * helpers through reflection.
 */
package space.elroria.vpn

import android.content.ClipboardManager
import android.content.Intent
import backend.Account
import backend.Device as BackendDevice
import backend.secs
import java.text.SimpleDateFormat
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.elroria.vpn.api.DeviceItem
import space.elroria.vpn.core.Device
import space.elroria.vpn.ui.daysLeft
import space.elroria.vpn.ui.formatDate
import space.elroria.vpn.ui.money

/**
 * The backend is started lazily and shared by every test in this class loader, so each test uses
 * its own email to keep accounts apart.
 */
private val backend get() = TestBackend.backend
/**
 * Registering the account with this device's hwid makes it a known device, which skips the sign-in
 * code step.
 */
private val hwid get() = Device.info(RuntimeEnvironment.getApplication()).hwid

/** Launches the app and signs in through the sign-in screen as [email] (a known device: no code step). */
private fun signIn(email: String, setup: (Account) -> Unit = {}): AppDriver {
    // `setup` runs on the new account before the app launches, so the app's first load already
    // sees the seeded values.
    backend.createUser(email, hwid = hwid).also(setup)
    return AppDriver.launch().also { it.logIn(email) }
}

/**
 * Joins every screen text with "|" and looks for the arguments joined the same way. The texts must
 * therefore be adjacent and in this order in tree order, although the first may end a longer text
 * and the last may begin one. For example, `has("Устройства", "1 из 3")` fails if another text
 * sits between them.
 */
private fun AppDriver.has(vararg run: String) = texts().joinToString("|").contains(run.joinToString("|"))

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @Test
    fun cardsNameRefreshAndShop() {
        val email = "profile-cards@example.com"
        // Ten days minus one hour still reads "Осталось 10 дн.", because part days round up (36
        // hours gives 2 in `dateDaysAndMoney`).
        val until = Instant.now().plus(Duration.ofDays(10)).minus(Duration.ofHours(1)).secs()
        val app = signIn(email) { a ->
            a.subscriptionUntil = until
            a.devicesLimit = 3
            a.cdnUsedGb = 2.0; a.cdnLimitGb = 10.0
            a.trafficUsedGb = 1.5
            a.lifetimeTrafficGb = 12.5
            // A second account that names this one as its referrer yields "Приглашено друзей: 1".
            backend.state.newAccount("profile-friend@example.com", "password123", a.id)
            // The 120 earned here shows as "заработано 120 ₽". The balance is set afterwards to
            // 250.5, which `money` renders as "250,50 ₽".
            backend.giveReferralMoney(email, 120.0)
            a.balance = 250.5
        }
        app.openFromSettings("profile-cards")
        app.waitFor("profile-cards@example.com")
        val day = DateTimeFormatter.ofPattern("dd.MM.yyyy").format(until.atZone(ZoneId.systemDefault()))
        assertTrue(app.screen(), app.shows("Подписка активна"))
        assertTrue(app.screen(), app.has("Подписка до", day, "Осталось 10 дн.", "Устройства", "1 из 3"))
        assertTrue(app.screen(), app.has("Обход белых списков", "2.0 / 10.0 ГБ"))
        assertTrue(app.screen(), app.has("Баланс", "250,50 ₽"))
        // The setup never sets a trial traffic limit, so the 5.0 GB shown is the account's own
        // default.
        assertTrue(app.screen(), app.has("Трафик пробного периода", "1.5 / 5.0 ГБ"))
        assertTrue(app.screen(), app.has("Трафик за всё время", "12.5 ГБ", "Приглашено друзей: 1 · заработано 120 ₽"))

        // Name edit: a blank name is refused, a name is saved on the server and shown.
        app.tap("Изменить имя")
        // Two spaces count as blank, so saving only shows "Введите имя" and nothing reaches the
        // server.
        app.type("Имя", "  ")
        app.tap("Сохранить имя")
        app.waitFor("Введите имя")
        app.type("Имя", "Анна")
        app.tap("Сохранить имя")
        app.waitFor("Имя сохранено")
        // The header changes only after the reload that a successful save triggers, so this waits
        // rather than checking once.
        app.waitUntil("the new name in the header") { app.texts().contains("Анна") }
        assertEquals("Анна", backend.account(email).name)

        assertTrue(app.shows("Продлить подписку"))

        // Refresh: trial traffic without a limit hides its card; an ended subscription reads as such.
        backend.account(email).apply { trafficLimitGb = 0.0; subscriptionUntil = Instant.now().minus(Duration.ofDays(1)) }
        app.tap("Обновить")
        app.waitUntil("the trial card gone") { !app.shows("Трафик пробного периода") }
        assertTrue(app.screen(), app.shows("Подписка неактивна") && app.shows("Срок истёк"))

        app.tap("Купить подписку")
        app.waitFor("1 месяц")
    }

    @Test
    fun changePassword() {
        val email = "profile-password@example.com"
        val app = signIn(email)
        // A token for a second session, used to prove that changing the password revokes the other
        // sessions as well.
        val other = backend.tokenFor(email)
        app.openFromSettings("profile-password")
        app.tap("Сменить пароль")
        app.type("Текущий пароль", "password123")
        // Each attempt fixes one fault in turn: "short1" is 6 characters, below the 8-character
        // minimum, then the two new passwords differ, then the current password is wrong.
        app.type("Новый пароль", "short1")
        app.type("Повторите новый", "short1")
        app.tap("Сохранить")
        app.waitFor("Пароль — минимум 8 символов")
        app.type("Новый пароль", "newpassword9")
        app.type("Повторите новый", "newpassword8")
        app.tap("Сохранить")
        app.waitFor("Пароли не совпадают")
        app.type("Текущий пароль", "wrongpassword")
        app.type("Повторите новый", "newpassword9")
        app.tap("Сохранить")
        app.waitFor("Текущий пароль указан неверно")
        app.type("Текущий пароль", "password123")
        app.tap("Сохранить")
        // A successful change also ends this device's session, so the app returns to the sign-in
        // screen.
        app.waitFor("Войдите, чтобы подключиться")
        app.waitFor("Пароль изменён. Войдите с новым паролем — на других устройствах вход тоже сброшен")
        assertNull("other sessions revoked", backend.state.accountForToken(other))
        app.logIn(email, "newpassword9", until = "Настройки")
    }

    @Test
    fun logOutAndLogOutEverywhere() {
        val email = "profile-logout@example.com"
        val app = signIn(email)
        // A server list refresh still waiting on the network when the user logs out.
        synchronized(backend.state) {
            app.tap("Обновить")
            app.openFromSettings("profile-logout")
            app.tap("Выйти")
            app.waitFor("Выйти из аккаунта?")
            // The first "Выйти" opens the confirmation dialog. This one is its confirm button,
            // found because `tap` picks the last clickable with the text.
            app.tap("Выйти")
            app.waitFor("Войдите, чтобы подключиться")
        }
        // Lets the held-back refresh reply arrive once the lock is released.
        app.settle(1000)
        assertEquals("the refresh does not refill the list", emptyList<Any>(), app.vm.servers.value)

        app.logIn(email, until = "Настройки")
        val other = backend.tokenFor(email)
        app.openFromSettings("profile-logout")
        app.tap("Выйти на всех устройствах")
        app.tap("Выйти везде")
        app.waitFor("Войдите, чтобы подключиться")
        assertNull("sessions revoked on the server", backend.state.accountForToken(other))
    }
}

@RunWith(RobolectricTestRunner::class)
class DevicesTest {
    @Test
    fun listAndUnlink() {
        val email = "devices@example.com"
        val app = signIn(email) { it.devicesLimit = 3 }
        // The second device is added on the backend only, so the app is restarted to load the list
        // afresh.
        backend.account(email).devices += BackendDevice("pc-work", "Work PC", "Windows 11", Instant.now())
        app.restart()
        app.openFromSettings("Мои устройства")
        app.waitFor("Work PC")
        // Two of three means this phone plus Work PC.
        assertTrue(app.screen(), app.shows("Устройств: 2 из 3"))
        assertTrue(app.screen(), app.has(Device.info(app.activity).model, "Это устройство"))
        assertTrue(app.screen(), app.shows("Windows 11 · AuraVPN"))
        assertEquals(app.screen(), 2, app.texts().count { it == "Android" }) // OS icons

        // `tap` takes the last matching clickable, which is the Work PC row. The second tap on
        // "Отвязать" then hits the dialog's confirm button.
        app.tap("Отвязать") // the last row's button: Work PC
        app.waitFor("Отвязать «Work PC»?")
        // Until the dialog is confirmed, both devices are still stored on the server.
        assertEquals("asks before unlinking", 2, backend.account(email).devices.size)
        app.tap("Отвязать")
        app.waitFor("Устройство отвязано")
        app.waitUntil("Work PC gone and the count updated") { !app.shows("Work PC") && app.shows("Устройств: 1 из 3") }
        assertEquals(listOf(hwid), backend.account(email).devices.map { it.hwid })
    }
}

@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    @Test
    fun protectionsAndLoginHistory() {
        val email = "security@example.com"
        val app = signIn(email)
        val login = backend.account(email).logins.first()
        app.openFromSettings("Безопасность аккаунта")
        app.waitFor("127.0.*.*")
        listOf("Код при каждом входе", "Письмо о каждом входе", "Смена пароля рвёт все сессии", "Пароли хранятся только в виде отпечатка")
            .forEach { assertTrue(it, app.shows(it)) }
        // `login.ts` is in seconds, so it is multiplied by 1000 for `Date`; the line uses Russian
        // month names in the JVM's local time zone.
        val date = SimpleDateFormat("d MMMM, HH:mm", Locale("ru")).format(Date(login.ts * 1000))
        assertTrue(app.screen(), app.has(Device.info(app.activity).model, "$date · ${login.os} · 127.0.*.*"))

        // Leaving and reopening the screen reloads the history, which now shows the empty-state
        // text.
        backend.account(email).logins.clear()
        app.back()
        app.tap("Безопасность аккаунта")
        app.waitFor("Записей пока нет")
    }
}

@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    @Test
    fun statsCopyShareAndWithdraw() {
        val email = "referral@example.com"
        lateinit var id: String
        val app = signIn(email) { a ->
            id = a.id.toString()
            backend.state.newAccount("referral-friend@example.com", "password123", a.id)
            backend.giveReferralMoney(email, 1500.0)
        }
        // The invite link is the account id after "ref".
        val link = "https://t.me/ExampleHelperBot?start=ref$id"
        app.openFromSettings("Реферальная программа")
        app.waitFor(link)
        assertTrue(app.screen(), app.shows("получайте 30%"))
        assertTrue(app.screen(), app.has("Приглашено", "1", "Заработано", "1500 ₽", "Доступно к выводу", "1500 ₽"))
        assertTrue(app.screen(), app.shows("Код приглашения: $id"))

        app.tap("Копировать")
        app.waitFor("Ссылка скопирована")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(link, clip.getItemAt(0).text.toString())

        app.tap("Поделиться")
        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the link and the
        // invite code.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains(link) && text.contains("код приглашения: $id"))

        app.tap("Вывести деньги")
        app.waitFor("Доступно: 1500 ₽. Минимум — 1000 ₽.")
        app.type("Сумма, ₽", "1200")
        app.type("Номер карты или СБП-телефон", "+79001234567")
        app.tap("Отправить заявку")
        app.waitFor("Заявка отправлена")
        // 1500 − 1200 leaves 300 available, and the 1200 shows as pending review.
        app.waitUntil("the figures reloaded") { app.has("Доступно к выводу", "300 ₽") && app.has("на проверке", "1200 ₽") }
        val payout = backend.account(email).payouts.single()
        assertEquals(1200.0, payout.amount, 0.0)
        assertEquals("+79001234567", payout.details)
    }

    @Test
    fun withdrawRefusals() {
        val email = "referral-checks@example.com"
        // 500 is below the 1000 minimum, so the withdraw button only shows a message and never
        // opens the form.
        val app = signIn(email) { backend.giveReferralMoney(email, 500.0) }
        app.openFromSettings("Реферальная программа")
        app.waitFor("Вывод от 1000 ₽")
        app.tap("Вывести деньги")
        app.waitFor("Вывод доступен от 1000 ₽")
        assertFalse(app.shows("Вывод средств"))

        // Money that has not yet matured does not count as available, so 500 is still all that can
        // be withdrawn.
        backend.giveReferralMoney(email, 1000.0, matured = false)
        app.back(); app.tap("Реферальная программа")
        app.waitFor("Ещё 1000 ₽ созревает — вывод через 7 дн. после начисления")
        app.tap("Вывести деньги")
        app.waitFor("Часть баланса ещё созревает — вывод через 7 дн. после начисления")
        assertFalse(app.shows("Вывод средств"))

        // Another 1000 of matured money makes 1500 available, while the earlier 1000 is still
        // maturing.
        backend.giveReferralMoney(email, 1000.0)
        app.back(); app.tap("Реферальная программа")
        app.waitFor("Ещё 1000 ₽ созревает")
        app.waitUntil("1500 ₽ available") { app.has("Доступно к выводу", "1500 ₽") }
        app.tap("Вывести деньги")
        // 900 is below the minimum and 1600 exceeds the 1500 available, so each is refused. The
        // last attempt has a valid sum but the details " 1234 ", which are refused with "Укажите
        // реквизиты".
        app.type("Сумма, ₽", "900")
        app.tap("Отправить заявку")
        app.waitFor("Минимум 1000 ₽")
        app.type("Сумма, ₽", "1600")
        app.tap("Отправить заявку")
        app.waitFor("Можно вывести не больше 1500 ₽")
        app.type("Сумма, ₽", "1500")
        app.type("Номер карты или СБП-телефон", " 1234 ")
        app.tap("Отправить заявку")
        app.waitFor("Укажите реквизиты")
        // None of the refused attempts created a payout on the server.
        assertTrue(backend.account(email).payouts.isEmpty())
    }
}

@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @Test
    fun dateDaysAndMoney() {
        // Noon UTC keeps the day at 20.01 in most local zones. Fractional seconds parse too, null
        // gives "—", and the unparsable value here comes back as "2027-13-45".
        assertEquals("20.01.2027", formatDate("2027-01-20T12:00:00Z"))
        assertEquals("20.01.2027", formatDate("2027-01-20T12:00:00.250Z"))
        assertEquals("—", formatDate(null))
        assertEquals("2027-13-45", formatDate("2027-13-45xx"))
        // Part days round up: +36 hours gives 2 and −30 hours gives −1, while text that is not a
        // date gives null.
        assertEquals(2, daysLeft(Instant.now().plus(Duration.ofHours(36)).toString()))
        assertEquals(-1, daysLeft(Instant.now().minus(Duration.ofHours(30)).toString()))
        assertNull(daysLeft("soon"))
        // Whole amounts drop the decimals; others get two, after a comma.
        assertEquals("150 ₽", money(150.0))
        assertEquals("99,50 ₽", money(99.5))
    }

    @Test
    fun osLookOfADevice() {
        // `osOf` and `lookOf` are private in DevicesScreenKt, so they are reached by reflection.
        // The result of `osOf` is passed to `lookOf`, and `getTitle` is read from what that
        // returns.
        val kt = Class.forName("space.elroria.vpn.ui.screens.DevicesScreenKt")
        val osOf = kt.getDeclaredMethod("osOf", DeviceItem::class.java).apply { isAccessible = true }
        val lookOf = kt.getDeclaredMethod("lookOf", String::class.java).apply { isAccessible = true }
        fun title(d: DeviceItem): String {
            val look = lookOf.invoke(null, osOf.invoke(null, d))!!
            return look.javaClass.getDeclaredMethod("getTitle").apply { isAccessible = true }.invoke(look) as String
        }
        assertEquals("iPhone", title(DeviceItem(platform = "Apple")))
        assertEquals("Windows", title(DeviceItem(platform = "WINDOWS")))
        assertEquals("Linux", title(DeviceItem(platform = "linux")))
        // `os` wins over `platform` (macos with a windows platform gives Mac), case is ignored,
        // and an unknown platform falls back to "Устройство".
        assertEquals("Mac", title(DeviceItem(os = "macos", platform = "windows")))
        assertEquals("Android", title(DeviceItem(os = "android")))
        assertEquals("Устройство", title(DeviceItem(platform = "tizen")))
    }
}
