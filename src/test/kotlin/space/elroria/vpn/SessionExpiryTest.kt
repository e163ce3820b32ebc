package space.elroria.vpn

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.ApiException
import space.elroria.vpn.core.Store

/** A 401 on a request that carried the token ends the session. */
@RunWith(RobolectricTestRunner::class)
class SessionExpiryTest {
    private val b = TestBackend.backend

    /** Revokes every session of [email], as "log out everywhere" on another device does. */
    private fun revoke(email: String) {
        val c = URL(b.url + "/me/sessions/revoke").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Authorization", "Bearer ${b.tokenFor(email)}")
        assertEquals(200, c.responseCode)
    }

    @Test
    fun revokedTokenSignsOut() {
        val email = newEmail("expiry")
        val app = AppDriver.launch()
        app.logIn(email)
        revoke(email)
        // Back in the app: the resume refresh asks for the profile with the revoked token.
        app.controller.pause().resume()
        app.waitFor("Сессия истекла — войдите заново")
        assertTrue(app.shows("Войдите, чтобы подключиться"))
        assertEquals("", runBlocking { Store.token(RuntimeEnvironment.getApplication()) })
    }

    /** Only a 401 on a request that carried the token ends it: not one from log-in, nor one sent without a token. */
    @Test
    fun only401WithTheTokenEndsTheSession() {
        val email = newEmail("rule401")
        b.createUser(email)
        var expired = 0
        val saved = Api.onSessionExpired
        Api.onSessionExpired = { expired++ }
        try {
            runBlocking {
                Api.token = b.tokenFor(email)
                val login = runCatching { Api.login(email, "wrong-password") }.exceptionOrNull() as ApiException
                assertEquals(401, login.code)
                assertEquals("Неверная почта или пароль", login.message)
                assertTrue(Api.token.isNotEmpty())
                assertEquals(0, expired)

                revoke(email)
                assertEquals(401, (runCatching { Api.me() }.exceptionOrNull() as ApiException).code)
                assertEquals("", Api.token)
                assertEquals(1, expired)

                assertEquals(401, (runCatching { Api.me() }.exceptionOrNull() as ApiException).code)
                assertEquals(1, expired)
            }
        } finally {
            Api.onSessionExpired = saved
            Api.token = ""
        }
    }
}
