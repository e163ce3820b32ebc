package space.elroria.vpn

import java.time.Duration
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start, signed out and then with a saved session. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun start() {
        val b = TestBackend.backend
        val app = AppDriver.launch()
        app.waitFor("Войдите, чтобы подключиться")
        for (text in listOf("Добро пожаловать в AuraVPN", "Email", "Пароль", "Войти", "Забыли пароль?", "Регистрация", "Войти по ссылке")) {
            assertTrue(text, app.shows(text))
        }
        assertFalse(app.shows("Главная"))

        val email = newEmail("start")
        app.logIn(email)
        app.waitFor("Подписка заканчивается") // the 3-day trial of a new account
        app.tap("Нидерланды")
        // With the backend down, what shows after the restart can only come from the saved token and cache.
        b.stop()
        try {
            b.account(email).subscriptionUntil = Instant.now().plus(Duration.ofDays(30))
            app.restart()
            app.waitFor("Нидерланды", 3_000)
            assertTrue(app.shows("Подписка заканчивается"))
            assertEquals("nl-1", app.vm.active.value)
            app.waitFor("Нет связи с сервером AuraVPN", 5_000)
        } finally {
            b.restart()
        }
        app.idle(20_000) // a retry after the backend is back (they come 10 s, then 20 s apart)

        app.waitUntil("fresh data") { !app.shows("Нет связи с сервером AuraVPN") && !app.shows("Подписка заканчивается") }
        assertTrue(app.shows("Германия"))
    }
}
