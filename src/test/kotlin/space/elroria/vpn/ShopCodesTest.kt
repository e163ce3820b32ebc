/*
 * Drives the app through AppDriver against the shared TestBackend to check the shop, payments,
 * gifts and codes. Each test signs in a backend user, taps through the screens, then plays the
 * payment provider by setting a status on the backend's payment record. It then checks three
 * things: the app's messages, the backend account (subscriptionUntil, balance) and the
 * pending-payment record the app keeps in Store. The launched driver is kept in a field so the
 * @After method can finish it whatever the test's outcome.
 */
package space.elroria.vpn

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.viewModelScope
import backend.Account
import backend.Gift
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import space.elroria.vpn.core.Store

/** Shop, payments and gifts, promo and gift codes, and the payment watch they rest on. */
@RunWith(RobolectricTestRunner::class)
class ShopCodesTest {
    private val backend get() = TestBackend.backend
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Set by signedIn; stays null if a test launched no app, hence the null-safe finish below.
     */
    private var driver: AppDriver? = null

    @After
    fun finish() {
        driver?.finish()
    }

    /** A user of the backend with a saved token: the app starts on home. */
    private fun signedIn(email: String, setup: (Account) -> Unit = {}): AppDriver {
        // setup runs on the new Account before the app starts, so a balance set there is what the
        // first shop load sees.
        backend.createUser(email).also(setup)
        // The "Магазин" tab showing is taken as the sign that home has loaded.
        return AppDriver.launchSignedIn(backend.tokenFor(email)).also { driver = it; it.waitFor("Магазин") }
    }

    /** Taps the first clickable (in screen order) whose text is exactly [text]. */
    private fun AppDriver.tapFirst(text: String) {
        // Matches the whole text of a node exactly, not a substring, and only among nodes that
        // carry a click action.
        fun node() = nodes().firstOrNull { n ->
            SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        waitUntil("a button \"$text\"") { node() != null }
        // The node is looked up again after the wait and its OnClick action is invoked directly,
        // not by a simulated touch.
        node()!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Written by the app with a payment id and a time in millis (see setPendingPayment below);
     * tests compare its first with a payment id, and null means nothing is being watched.
     */
    private fun pending() = runBlocking { Store.pendingPayment(ctx) }
    /**
     * Null when the clipboard holds nothing.
     */
    private fun clip() = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()
    /**
     * Same day format and system zone as the settings line "Подписка до …" it is compared with.
     */
    private fun day(at: Instant?) = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(at)

    /** The three tabs, then a plan paid by SBP/card; the watch outlives the closed dialog. */
    @Test
    fun shopPayByCard() {
        val email = "shop-card@example.com"
        val app = signedIn(email)
        val account = backend.account(email)
        app.tap("Магазин")
        app.waitFor("1 месяц")
        // screen() is the failure message, so a failed check prints what was shown.
        assertTrue(app.screen(), app.shows("199 ₽") && app.shows("12 месяцев") && app.shows("Баланс: 0 ₽"))
        app.tap("Устройства")
        app.waitFor("+3 устройства")
        app.tap("Обход")
        app.waitFor("на пробном периоде он недоступен")
        assertFalse(app.shows("50 ГБ обхода"))

        app.tap("Подписки")
        app.tapFirst("Купить")
        app.waitFor("СБП или банковская карта")
        assertTrue(app.shows("Криптовалюта"))
        // Balance 0 is below the 199 ₽ price of the first plan.
        assertFalse("balance 0 can't pay 199", app.enabled("С баланса"))
        app.tap("СБП или банковская карта")
        app.waitFor("Ожидаем оплату")
        val pay = backend.lastPayment(email)!!
        // The first "Купить" is the 1-month plan, code m1, paid by the SBP/card method.
        assertEquals(listOf("sbp", "plan", "m1"), listOf(pay.method, pay.kind, pay.code))
        // The payment page is opened in a browser as an ACTION_VIEW of the backend's /pay/<id>
        // URL.
        val page = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("${backend.url}/pay/${pay.id}", page.dataString)

        app.tap("Закрыть")
        app.waitUntil("the waiting dialog closed") { !app.shows("Ожидаем оплату") }
        // Captured before paying, so the extension is measured from the trial's end.
        val trialEnd = account.subscriptionUntil!!
        // The app sees this change only through its status polling, hence the long wait with 500
        // ms steps below.
        pay.status = "paid"
        app.waitUntil("the paid message", 20_000, stepMs = 500) { app.shows("Оплата прошла") }
        assertTrue(account.subscriptionUntil!! >= trialEnd.plus(Duration.ofDays(30)))
        // A final status clears the stored pending record.
        assertNull(pending())
        app.tap("Настройки")
        app.waitFor("Подписка до ${day(account.subscriptionUntil)}")
        // The shop opened again: the trial is over, bypass can be bought.
        app.tap("Магазин")
        app.tap("Обход")
        app.waitFor("50 ГБ обхода")
    }

    /** The watch: crypto method, the pending record, a final "failed", resume on the next start, a record over 24 h dropped. */
    @Test
    fun paymentWatch() {
        val email = "shop-watch@example.com"
        val app = signedIn(email)
        app.tap("Магазин")
        app.tapFirst("Купить")
        app.tap("Криптовалюта")
        app.waitFor("Ожидаем оплату")
        val first = backend.lastPayment(email)!!
        assertEquals("crypto", first.method)
        app.waitUntil("the pending record") { pending()?.first == first.id }
        // "failed" is final: the dialog closes, the cancel message shows and the record is
        // removed.
        first.status = "failed"
        app.waitUntil("the cancelled message", 20_000, stepMs = 500) { app.shows("Оплата отменена") }
        assertFalse(app.shows("Ожидаем оплату"))
        assertNull(pending())

        app.tapFirst("Купить")
        app.tap("СБП или банковская карта")
        app.waitFor("Ожидаем оплату")
        val second = backend.lastPayment(email)!!
        val until = backend.account(email).subscriptionUntil!!
        app.waitUntil("the pending record") { pending()?.first == second.id }
        // The pending record lives in Store, so it outlives the restart and the new start resumes
        // watching it.
        app.restart()
        app.waitFor("Магазин")
        assertEquals(second.id, pending()?.first)

        app.waitUntil("the watch resumed") { app.vm.waitingPayment.value == second.id }
        assertFalse("a resumed watch shows no dialog", app.shows("Ожидаем оплату"))
        // The same payment resumed again while the first watch's status poll is in flight: that
        // watch, replaced, must leave the new one's waiting state.
        synchronized(backend.state) {
            app.idle(4_000) // one poll interval: the next status request goes out and waits
            app.vm.viewModelScope.launch { app.vm.resumePendingPayment() }
            app.settle()
        }
        // Gives the released old poll time to return and finish before the check.
        app.settle(500)
        // The replaced watch must not have cleared the new watch's waiting id.
        assertEquals(second.id, app.vm.waitingPayment.value)
        second.status = "paid"
        app.waitUntil("the paid message after a restart", 20_000, stepMs = 500) { app.shows("Оплата прошла") }
        assertNull(pending())
        assertTrue(backend.account(email).subscriptionUntil!! > until)

        // Timestamped 25 h ago, past the 24 h limit, so the next start drops it instead of
        // resuming it.
        runBlocking { Store.setPendingPayment(ctx, "pay_old", System.currentTimeMillis() - Duration.ofHours(25).toMillis()) }
        app.restart()
        app.waitUntil("the stale payment dropped") { pending() == null }
    }

    /** Paying from the balance: enabled only when it covers the price; a plan, then gifts from balance and by card. */
    @Test
    fun balanceAndGifts() {
        val email = "shop-balance@example.com"
        val app = signedIn(email) { it.balance = 500.0 }
        val account = backend.account(email)
        app.tap("Магазин")
        app.waitFor("Баланс: 500 ₽")
        app.tap("Купить") // the last card: 12 месяцев, 1990 ₽
        // 1990 ₽ exceeds the 500 ₽ balance, so the dialog names the shortfall and disables paying
        // from balance.
        app.waitFor("Не хватает: на балансе 500 ₽")
        assertFalse(app.enabled("С баланса"))
        app.tap("Отмена")

        app.tapFirst("Купить") // 1 месяц, 199 ₽
        // 199 ₽ ≤ 500 ₽, so this time the button is enabled.
        assertTrue(app.enabled("С баланса"))
        val trialEnd = account.subscriptionUntil!!
        app.tap("С баланса")
        app.waitFor("Оплачено с баланса — 199 ₽")
        // 500 − 199 = 301.
        app.waitFor("Баланс: 301 ₽")
        assertEquals(301.0, account.balance, 0.001)
        assertTrue(account.subscriptionUntil!! >= trialEnd.plus(Duration.ofDays(30)))
        app.tap("Настройки")
        app.waitFor("Подписка до ${day(account.subscriptionUntil)}")
        app.tap("Магазин")

        app.tapFirst("В подарок")
        app.waitFor("Подарок: 1 месяц")
        app.tap("С баланса")
        app.waitFor("Подарок готов")
        // single() fails unless exactly one gift has this account as buyer; the card-paid gift
        // below does not exist yet.
        val bought = backend.state.gifts.values.single { it.buyerId == account.id }.code
        assertTrue(app.shows(bought))
        // 301 − 199 for the gifted month = 102.
        app.waitFor("Баланс: 102 ₽")
        app.tap("Скопировать код")
        app.waitUntil("the gift dialog closed") { !app.shows("Подарок готов") }
        // Lets the clipboard write finish before reading it.
        app.settle(100)
        assertEquals(bought, clip())

        app.tapFirst("В подарок")
        app.tap("СБП или банковская карта")
        app.waitFor("Ожидаем оплату")
        val pay = backend.lastPayment(email)!!
        assertEquals("gift", pay.kind)
        pay.status = "paid"
        app.waitUntil("the gift paid by card", 20_000, stepMs = 500) { app.shows("Подарок готов") }
        // The backend fills giftCode once the payment is paid, and the dialog shows that code.
        assertTrue(app.screen(), pay.giftCode != null && app.shows(pay.giftCode!!))
        app.tap("Закрыть")
        app.waitUntil("the gift dialog closed") { !app.shows("Подарок готов") }
    }

    /** The shop with the backend down shows its placeholder; "Повторить" loads the list once it is back. */
    @Test
    fun shopUnavailable() {
        val app = signedIn("shop-down@example.com")
        // The backend is stopped before the shop is opened, so its first load fails; restart sits
        // in finally so a failed wait still brings the backend back.
        backend.stop()
        try {
            app.tap("Магазин")
            app.waitFor("Магазин сейчас недоступен")
        } finally {
            backend.restart()
        }
        app.tap("Повторить")
        app.waitFor("1 месяц")
        assertFalse(app.shows("Магазин сейчас недоступен"))
    }

    /** Codes: empty code, a promo (its discount reaches the shop), the purchased gifts list and copy, a gift code. */
    @Test
    fun codes() {
        val email = "codes@example.com"
        val app = signedIn(email)
        val account = backend.account(email)
        val code = "GIFT-CODES-0001"
        // A gift whose buyer is this account, so it is listed under the account's purchased gifts.
        backend.state.gifts[code] = Gift(code, "Подписка: 1 месяц", 30, account.id)
        app.tap("Настройки")
        app.tap("Промокод или подарок")
        app.waitFor("Подписка: 1 месяц")
        app.tap("Активировать")
        // Activating with an empty field only prompts for a code.
        app.waitFor("Введите код")

        // Entered padded and in lower case; the shop later shows it as AURA10.
        app.type("Код", " aura10 ")
        app.tap("Активировать")
        app.waitFor("Промокод активирован — скидка 10%")

        // Copies the listed gift's code, not the text in the field.
        app.tap("Копировать")
        app.settle(100)
        assertEquals(code, clip())
        val trialEnd = account.subscriptionUntil!!
        app.type("Код", code)
        app.tap("Активировать")
        app.waitFor("Подарок активирован: Подписка: 1 месяц")
        app.waitFor("Активирован · $code")
        // Activating the gift adds at least 30 days to the trial's end.
        assertTrue(account.subscriptionUntil!! >= trialEnd.plus(Duration.ofDays(30)))
        app.back()
        app.waitFor("Подписка до ${day(account.subscriptionUntil)}")

        app.tap("Магазин")
        app.waitFor("Промокод AURA10 · −10%")
        // 199 ₽ less 10% is 179.1, shown as 179 ₽.
        assertTrue(app.shows("179 ₽"))
    }
}
