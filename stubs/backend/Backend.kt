// Stand-in for the AuraVPN backend (Api.BASE), which can't be had here: a small working HTTP JSON
// server on loopback (JDK HttpServer) that serves every path the app's Api calls from in-memory
// state. Mail and Telegram messages are printed to its log instead of being sent; card/SBP/crypto
// billing is a plain stand-in: those payments stay pending (unpaid).
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** An error answer: `{"detail": ..., "code": ...}` with [status]. */
class HttpError(val status: Int, val detail: String, val code: String) : Exception(detail)

/** What a handler answers: JSON by default, or [raw] text with its content type. */
class Reply(val status: Int = 200, val body: JsonElement = JsonObject(emptyMap()), val raw: String? = null, val type: String = "application/json; charset=utf-8")

/** One request, as the handlers see it. */
class Call(val method: String, val path: String, val query: Map<String, String>, private val ex: HttpExchange, text: String) {
    val body: JsonObject by lazy {
        if (text.isBlank()) JsonObject(emptyMap())
        else runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw HttpError(422, "Проверьте введённые данные", "bad_json") }
    }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.trim()?.takeIf { it.isNotEmpty() }
    val hwid get() = header("X-Device-Hwid")
    val model get() = header("X-Device-Model") ?: "Android"
    val osLabel get() = header("X-Device-Os-Version") ?: header("X-Device-Os") ?: "Android"
    val ip: String get() = ex.remoteAddress?.address?.hostAddress ?: ""

    /** A body value as text, untrimmed (passwords); "" when absent. */
    fun text(key: String): String = (body[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()
    fun str(key: String): String = text(key).trim()
    fun number(key: String): Double? = str(key).toDoubleOrNull()
    fun long(key: String): Long? = str(key).toLongOrNull()
}

class Backend(val state: State = State()) {
    @Volatile private var server: HttpServer? = null
    @Volatile private var pool: ExecutorService? = null
    @Volatile var port = 0
        private set
    val url: String get() = "http://127.0.0.1:$port"
    val running: Boolean get() = server != null

    /** Every line logged (without the "[backend] " prefix that goes to System.out). */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    private val routes = Routes(this)

    fun log(line: String) {
        log += line
        println("[backend] $line")
    }

    /** Binds 127.0.0.1:[port] (0 = a free port) and points the app at it through the `aura.api` property. */
    @Synchronized
    fun bind(port: Int = this.port): Backend {
        if (server != null) return this
        var http: HttpServer? = null
        for (attempt in 1..50) {
            try {
                http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0); break
            } catch (e: BindException) {
                if (port == 0 || attempt == 50) throw e
                Thread.sleep(100) // the same port right after stop(): wait for it to be free
            }
        }
        val executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-http").apply { isDaemon = true } }
        http!!.createContext("/") { handle(it) }
        http.executor = executor
        http.start()
        server = http
        pool = executor
        this.port = http.address.port
        System.setProperty(PROPERTY, url)
        log("listening on $url")
        return this
    }

    /** Stops answering (connections are refused) but keeps all state, the port and the server listeners. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        log("stopped")
    }

    /** Comes back on the same port with the same state, as after an outage. */
    fun restart(): Backend = bind(port)

    /** Stops and also closes the VPN server listeners. */
    fun close() {
        stop()
        state.close()
    }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            dec(it.substringBefore('=')) to dec(it.substringAfter('=', ""))
        }
        val reply = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(method, path, query, ex, text)
            synchronized(state) { routes.dispatch(call) }
        } catch (e: HttpError) {
            Reply(e.status, errorBody(e.detail, e.code))
        } catch (e: Exception) {
            log("error on $method $path: $e")
            Reply(500, errorBody("Внутренняя ошибка сервера", "internal"))
        }
        log("$method $path -> ${reply.status}")
        val bytes = (reply.raw ?: reply.body.toString()).toByteArray(Charsets.UTF_8)
        try {
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } catch (_: Exception) {
            // the client went away
        } finally {
            ex.close()
        }
    }

    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    // --- helpers for tests ---

    /** The last 6-digit code "mailed" (logged) to [email], verification or reset, or null. */
    fun lastCode(email: String): String? = lastMatch(Regex("^mail to ${Regex.escape(email.trim().lowercase())}: .* code (\\d{6})$"))

    /** The last link code the "bot" sent (logged) to Telegram ID [tgId], or null. */
    fun lastTelegramCode(tgId: Long): String? = lastMatch(Regex("^telegram $tgId: link code (\\d{6})\\b.*"))

    private fun lastMatch(re: Regex): String? =
        synchronized(log) { log.asReversed().firstNotNullOfOrNull { re.find(it)?.groupValues?.get(1) } }

    /** A verified account ready to log in (from [hwid] without a code, when given). */
    fun createUser(email: String, password: String = "password123", hwid: String? = null): Account = synchronized(state) {
        val a = state.account(email) ?: state.newAccount(email, password)
        a.verified = true
        if (hwid != null) a.verifiedHwids += hwid
        a
    }

    fun account(email: String): Account = state.account(email) ?: error("no account $email")

    /** A token for [email], as if it had just signed in (its device is not registered). */
    fun tokenFor(email: String): String = synchronized(state) { state.newToken(account(email)) }

    /** The newest payment of [email], or null. */
    fun lastPayment(email: String): Payment? =
        state.payments.values.filter { it.accountId == account(email).id }.maxByOrNull { it.createdAt }

    /** A reply from support in [email]'s chat (unread until the history is read). */
    fun supportReply(email: String, text: String): Message = synchronized(state) {
        Message(state.messageId(), "support", text, Instant.now().epochSecond, "").also { account(email).support += it }
    }

    /** Makes [url] a known subscription link with [tags] (default: every server). */
    fun addGuestLink(url: String, tags: List<String> = state.servers.map { it.tag }): GuestLink =
        GuestLink(url, tags.toMutableList()).also { state.guestLinks[url] = it }

    /** Referral money for [email]; matured = old enough to withdraw. */
    fun giveReferralMoney(email: String, amount: Double, matured: Boolean = true) = synchronized(state) {
        val at = if (matured) Instant.now().minusSeconds((state.settings.matureDays + 1) * 86_400L) else Instant.now()
        state.addEarning(account(email), amount, at)
    }

    companion object {
        const val PROPERTY = "aura.api"

        /** Starts a backend with fresh state on 127.0.0.1:[port] (0 = a free port). */
        fun start(port: Int = 0): Backend = Backend().bind(port)

        fun errorBody(detail: String, code: String): JsonObject = buildJsonObject { put("detail", detail); put("code", code) }
    }
}
