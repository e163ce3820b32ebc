package space.elroria.vpn

import backend.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.ApiException
import space.elroria.vpn.core.Device
import space.elroria.vpn.core.Store

/** A fresh e-mail: the backend is shared by every test in the JVM. */
internal fun newEmail(tag: String) = "$tag-${System.nanoTime()}@example.com"

/**
 * Logs in on the sign-in screen as a verified user of this device (no code step) and waits for
 * [until]: home's server list, or what the route AppRoot kept shows.
 */
internal fun AppDriver.logIn(email: String, password: String = "password123", until: String = "Германия") {
    TestBackend.backend.createUser(email, password, hwid = Device.info(RuntimeEnvironment.getApplication()).hwid)
    type("Email", email)
    type("Пароль", password)
    tap("Войти")
    waitFor(until)
}

/** Opens [item] from the settings tab. */
internal fun AppDriver.openFromSettings(item: String) {
    tap("Настройки")
    tap(item)
}

/** How many requests the backend answered on [path]. */
internal fun Backend.calls(path: String) = synchronized(log) { log.count { it.startsWith("POST $path ->") } }

/** Registration, log-in with its code step, password reset, driven on MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val b = TestBackend.backend
    private fun storedToken() = runBlocking { Store.token(RuntimeEnvironment.getApplication()) }

    @Test
    fun register() {
        val inviter = b.createUser(newEmail("inviter"))
        val email = newEmail("register")
        val app = AppDriver.launch()
        app.tap("Регистрация")
        app.type("Email", email)
        app.type("Пароль", "secret-pass1")
        app.type("Повторите пароль", "secret-pass1")
        app.type("Приглашение", inviter.id.toString())
        app.tap("Зарегистрироваться")
        app.waitFor("Подтверждение почты")
        assertTrue(app.shows("Мы отправили код на $email"))
        assertEquals(inviter.id, b.account(email).referrerId)
        app.type("Код", b.lastCode(email)!!)
        app.tap("Подтвердить")
        app.waitFor("Нидерланды")
        assertTrue(app.shows("Главная"))
        assertTrue(storedToken().isNotEmpty())
    }

    /** Each bad input shows its text and sends nothing; a short or wrong code sends nothing more. */
    @Test
    fun registerInputChecksAndCodeStep() {
        val email = newEmail("checks")
        val app = AppDriver.launch()
        app.tap("Регистрация")
        val before = b.calls("/auth/register")
        fun sent() = b.calls("/auth/register") - before
        app.type("Email", "user@mail")
        app.tap("Зарегистрироваться"); app.waitFor("Введите корректную почту"); assertEquals(0, sent())
        app.type("Email", email)
        app.type("Пароль", "short12"); app.type("Повторите пароль", "short12")
        app.tap("Зарегистрироваться"); app.waitFor("Пароль — минимум 8 символов"); assertEquals(0, sent())
        app.type("Пароль", "long-enough-1"); app.type("Повторите пароль", "long-enough-2")
        app.tap("Зарегистрироваться"); app.waitFor("Пароли не совпадают"); assertEquals(0, sent())
        app.type("Повторите пароль", "long-enough-1")
        app.tap("Зарегистрироваться")
        app.waitFor("Подтверждение почты")
        assertEquals(1, sent())

        val verifies = b.calls("/auth/verify-email")
        app.type("Код", "12 34-5")
        assertTrue(app.screen(), app.texts().contains("12345"))
        app.tap("Подтвердить"); app.waitFor("Введите 6 цифр из письма")
        assertEquals(verifies, b.calls("/auth/verify-email"))
        val code = b.lastCode(email)!!
        app.type("Код", if (code == "111111") "222222" else "111111")
        app.tap("Подтвердить"); app.waitFor("Неверный код")
        app.settle(300)
        assertEquals(verifies + 1, b.calls("/auth/verify-email"))
        assertTrue(app.shows("Подтверждение почты"))
        assertEquals("", storedToken())
    }

    @Test
    fun logInWithCodeOnNewDevice() {
        val email = newEmail("login")
        b.createUser(email) // verified, but not on this device
        val app = AppDriver.launch()
        app.type("Email", email)
        app.type("Пароль", "wrong-password")
        app.tap("Войти")
        app.waitFor("Неверная почта или пароль")
        app.type("Пароль", "password123")
        app.tap("Войти")
        app.waitFor("Подтверждение почты")
        assertTrue(app.shows("Мы отправили код на $email — так никто не войдёт"))
        // "Отправить снова" is locked for 60 s and counts down (Compose's delay runs on real time here,
        // so the unlock itself is not waited for: a run with a 61 s wait saw it unlock and resend).
        assertTrue(app.screen(), app.shows("Ещё раз через 60 с") || app.shows("Ещё раз через 59 с"))
        assertFalse(app.enabled("Ещё раз через"))
        app.waitUntil("the countdown", 4_000) { app.shows("Ещё раз через 58 с") }
        app.type("Код", b.lastCode(email)!!)
        app.tap("Подтвердить")
        app.waitFor("Германия")
        assertTrue(storedToken().isNotEmpty())
    }

    @Test
    fun resetPassword() {
        val email = newEmail("reset")
        b.createUser(email, hwid = Device.info(RuntimeEnvironment.getApplication()).hwid)
        val app = AppDriver.launch()
        app.tap("Забыли пароль?")
        app.type("Email", email)
        app.tap("Получить код")
        app.waitFor("Если аккаунт с такой почтой есть, мы отправили на неё код")
        app.type("Код", b.lastCode(email)!!)
        app.type("Новый пароль", "brand-new-pass")
        app.type("Повторите пароль", "brand-new-pass2")
        val confirms = b.calls("/auth/reset-confirm")
        app.tap("Сохранить пароль")
        app.waitFor("Пароли не совпадают")
        assertEquals(confirms, b.calls("/auth/reset-confirm"))
        app.type("Повторите пароль", "brand-new-pass")
        app.tap("Сохранить пароль")
        app.waitFor("Германия")
        val old = runCatching { runBlocking { Api.login(email, "password123") } }.exceptionOrNull()
        assertEquals(401, (old as ApiException).code)
    }
}
