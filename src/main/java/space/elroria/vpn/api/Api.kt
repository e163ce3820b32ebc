/*
 * Wraps the AuraVPN backend's HTTP API in one shared object. Every endpoint method goes through
 * the private call, which runs on the IO dispatcher, adds the bearer token and device headers, and
 * executes the request with OkHttp. call turns network failures and non-2xx statuses into
 * ApiException with a user-facing message and returns the raw body text, which most callers decode
 * with the shared json. token, device and onSessionExpired are mutable state shared across
 * threads. A 401 on an authorised request clears token before calling onSessionExpired.
 */
package space.elroria.vpn.api

import java.io.IOException
import java.io.InterruptedIOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Api {
    /**
     * Read once, when the object is initialised; changing the "aura.api" property afterwards has
     * no effect.
     */
    val BASE: String = System.getProperty("aura.api") ?: "https://api.elroria.space"
    /**
     * ignoreUnknownKeys lets the server add response fields without breaking decoding of the model
     * classes.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * The shared client: 15 s to connect and 30 s per read, with no overall deadline. Per-call
     * deadline clients are derived from it in call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * An empty token means unauthenticated, so call sends no Authorization header. Volatile
     * because call may clear it from an IO thread while other threads read it.
     */
    @Volatile
    var token: String = ""

    /**
     * Данные устройства — шлются в каждом запросе (заголовки X-Device-*), если заданы.
     */
    data class DeviceInfo(val hwid: String, val model: String, val osVersion: String)

    /**
     * While null, no X-Device-* headers are sent.
     */
    @Volatile
    var device: DeviceInfo? = null

    /** Токен истёк/отозван (HTTP 401) на запросе с авторизацией; токен к этому моменту уже сброшен. */
    @Volatile
    var onSessionExpired: (() -> Unit)? = null

    /** True, если сервер API лежит/недоступен (а не ошибка данных). Сбой разбора ответа тоже считается недоступностью. */
    fun isServerDown(e: Throwable): Boolean = when (e) {
        is IOException, is SerializationException -> true
        is ApiException -> e.code == 0 || e.code in 500..599
        else -> false
    }

    /**
     * @param timeoutMs если больше 0 — общий дедлайн (callTimeout) только для этого запроса;
     *   0 = обычные таймауты `http`.
     */
    private suspend fun call(
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
        auth: Boolean = true,
        timeoutMs: Long = 0,
    ): String = withContext(Dispatchers.IO) {
        // path is appended directly, so it must start with "/" and carry any query already
        // encoded.
        val req = Request.Builder().url(BASE + path)
        if (auth && token.isNotEmpty()) req.header("Authorization", "Bearer $token")
        device?.let { d ->
            req.header("X-Device-Hwid", d.hwid)
            // The OS name is fixed to "Android"; DeviceInfo only supplies the version and model.
            req.header("X-Device-Os", "Android")
            req.header("X-Device-Os-Version", d.osVersion)
            req.header("X-Device-Model", d.model)
        }
        // GET and DELETE carry no body. Every other method sends JSON, falling back to "{}" when
        // body is null; revokeSessions, for example, POSTs "{}".
        when (method) {
            "GET" -> req.get()
            "DELETE" -> req.delete()
            else -> req.method(method, (body?.toString() ?: "{}").toRequestBody("application/json".toMediaType()))
        }
        // With timeoutMs > 0, callTimeout bounds the whole exchange. For example, bundle's 15_000
        // means the request must complete within 15 s in total. Otherwise only the shared connect
        // and read timeouts apply.
        val client = if (timeoutMs > 0) http.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build() else http
        // Only IOException is translated. Timeouts surface as InterruptedIOException and give the
        // "not responding" text; code 0 makes isServerDown report the server as down.
        val response = try {
            client.newCall(req.build()).execute()
        } catch (e: IOException) {
            // Нет связи / сервер не ответил вовремя: понятный текст вместо сырой ошибки сети.
            throw ApiException(if (e is InterruptedIOException) "Сервер AuraVPN не отвечает" else "Нет связи с сервером AuraVPN", 0)
        }
        // use closes the response on every path, including the throws below.
        response.use { resp ->
            val text = try { resp.body?.string() } catch (_: IOException) { throw ApiException("Сервер AuraVPN не отвечает", 0) } ?: ""
            // Only requests that actually sent a token count as an expired session. A 401 from
            // login (auth = false) keeps the token and just reaches the error below. The token is
            // cleared before the callback runs, so the callback already sees it empty.
            if (resp.code == 401 && auth && token.isNotEmpty()) {
                token = ""
                onSessionExpired?.invoke()
            }
            // Carries the display text, the HTTP status and the machine code ("" if absent).
            if (!resp.isSuccessful) throw ApiException(errorText(text, resp.code), resp.code, errorCode(text))
            return@withContext text
        }
    }

    /** Текст ошибки из JSON бэкенда ({"detail": "..."}) или по статусу HTTP. */
    private fun errorText(text: String, code: Int): String = try {
        // Берётся только строковый detail; иначе (напр. массив) — текст по статусу.
        val detail = (json.parseToJsonElement(text).jsonObject["detail"] as? JsonPrimitive)?.content
        // Reached when the body is a JSON object. For example, 422 with {"detail":[...]} yields
        // null here (an array is not a JsonPrimitive) and gives the 422 text. A JSON 401 without
        // detail gives "Ошибка сервера (401)".
        detail ?: when (code) {
            422 -> "Проверьте введённые данные"
            in 500..599 -> "Сервер AuraVPN временно недоступен"
            else -> "Ошибка сервера ($code)"
        }
    } catch (_: Exception) {
        // Reached when the body is not a JSON object (empty, HTML, a bare array). Only here do
        // 401, 403 and 429 get their own texts.
        when (code) {
            401 -> "Неверная почта или пароль"
            403 -> "Нет доступа"
            429 -> "Слишком много попыток, попробуйте позже"
            in 500..599 -> "Сервер AuraVPN временно недоступен"
            else -> "Ошибка сервера ($code)"
        }
    }

    /** Машинный код ошибки из JSON ({"code": "..."}) или пустая строка. */
    private fun errorCode(text: String): String =
        try { json.parseToJsonElement(text).jsonObject["code"]?.jsonPrimitive?.content ?: "" } catch (_: Exception) { "" }

    /**
     * Form-style encoding: a space becomes "+", not "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Only string values. Numeric fields are built with buildJsonObject directly, as in withdraw.
     */
    private fun obj(vararg pairs: Pair<String, String>): JsonObject = buildJsonObject {
        for ((k, v) in pairs) put(k, JsonPrimitive(v))
    }

    // --- Auth ---

    suspend fun register(email: String, password: String, referrer: Int? = null): AuthResponse {
        val body = buildJsonObject {
            put("email", JsonPrimitive(email)); put("password", JsonPrimitive(password))
            // When referrer is null the key is omitted entirely rather than sent as null.
            if (referrer != null) put("referrer", JsonPrimitive(referrer))
        }
        // auth = false: no bearer header is sent, and a 401 here (bad credentials) never resets
        // the stored token.
        return json.decodeFromString(AuthResponse.serializer(), call("/auth/register", "POST", body, auth = false))
    }

    suspend fun login(email: String, password: String): AuthResponse =
        json.decodeFromString(AuthResponse.serializer(), call("/auth/login", "POST", obj("email" to email, "password" to password), auth = false))

    suspend fun verifyEmail(email: String, code: String): AuthResponse =
        json.decodeFromString(AuthResponse.serializer(), call("/auth/verify-email", "POST", obj("email" to email, "code" to code), auth = false))

    /**
     * The response body is discarded; success or an ApiException is the only result.
     */
    suspend fun resendCode(email: String) { call("/auth/resend-code", "POST", obj("email" to email), auth = false) }

    suspend fun resetRequest(email: String) { call("/auth/reset-request", "POST", obj("email" to email), auth = false) }

    suspend fun resetConfirm(email: String, code: String, password: String): AuthResponse =
        json.decodeFromString(AuthResponse.serializer(), call("/auth/reset-confirm", "POST", obj("email" to email, "code" to code, "password" to password), auth = false))

    // --- Data ---

    suspend fun me(): User = json.decodeFromString(User.serializer(), call("/me"))

    /**
     * Decodes a JSON array; an empty array gives an empty list.
     */
    suspend fun servers(): List<Server> = json.decodeFromString(ListSerializer(Server.serializer()), call("/servers"))

    /**
     * tag is URL-encoded into the server query parameter.
     */
    suspend fun vpnConfig(tag: String, timeoutMs: Long = 0): VpnConfig =
        json.decodeFromString(VpnConfig.serializer(), call("/vpn/config?server=${enc(tag)}", timeoutMs = timeoutMs))

    /**
     * Fixed 15 s overall deadline, unlike vpnConfig, whose deadline the caller chooses.
     */
    suspend fun bundle(): Bundle = json.decodeFromString(Bundle.serializer(), call("/vpn/bundle", timeoutMs = 15_000))

    /**
     * Guest calls identify the user by sub in the body instead of the bearer token.
     */
    suspend fun guestBundle(sub: String): Bundle =
        json.decodeFromString(Bundle.serializer(), call("/guest/bundle", "POST", obj("sub" to sub), auth = false, timeoutMs = 15_000))

    suspend fun guestServers(sub: String): List<Server> =
        json.decodeFromString(ListSerializer(Server.serializer()), call("/guest/servers", "POST", obj("sub" to sub), auth = false))

    suspend fun guestConfig(sub: String, server: String, timeoutMs: Long = 0): VpnConfig =
        json.decodeFromString(VpnConfig.serializer(), call("/guest/config", "POST", obj("sub" to sub, "server" to server), auth = false, timeoutMs = timeoutMs))

    suspend fun devices(): List<DeviceItem> = json.decodeFromString(ListSerializer(DeviceItem.serializer()), call("/devices"))

    /**
     * hwid is encoded because it becomes a path segment.
     */
    suspend fun deleteDevice(hwid: String) { call("/devices/${enc(hwid)}", "DELETE") }

    suspend fun setName(name: String) { call("/me/name", "PATCH", obj("name" to name)) }

    suspend fun logins(): List<LoginEvent> = json.decodeFromString(ListSerializer(LoginEvent.serializer()), call("/me/logins"))

    suspend fun revokeSessions() { call("/me/sessions/revoke", "POST") }

    suspend fun changePassword(current: String, next: String) {
        // The new password goes under the JSON key "new".
        call("/me/password", "POST", buildJsonObject { put("current", JsonPrimitive(current)); put("new", JsonPrimitive(next)) })
    }

    suspend fun pricing(): Pricing = json.decodeFromString(Pricing.serializer(), call("/pricing"))

    suspend fun buy(kind: String, code: String, method: String): PaymentCreated =
        json.decodeFromString(PaymentCreated.serializer(), call("/payments/create", "POST", obj("kind" to kind, "code" to code, "method" to method)))

    /**
     * id is placed in the path as given, without enc.
     */
    suspend fun paymentStatus(id: String): PaymentStatus =
        json.decodeFromString(PaymentStatus.serializer(), call("/payments/$id"))

    suspend fun buyWithBalance(kind: String, code: String): BalanceResult =
        json.decodeFromString(BalanceResult.serializer(), call("/payments/balance", "POST", obj("kind" to kind, "code" to code)))

    suspend fun supportHistory(): List<SupportMessage> =
        json.decodeFromString(ListSerializer(SupportMessage.serializer()), call("/support/messages"))

    // image — пустая строка, если картинки нет
    suspend fun supportSend(text: String, image: String = ""): SupportMessage =
        json.decodeFromString(
            SupportMessage.serializer(),
            call("/support/messages", "POST", buildJsonObject {
                put("text", JsonPrimitive(text))
                // image is always sent, as "" when there is no picture.
                put("image", JsonPrimitive(image))
            }),
        )

    /**
     * The Unread wrapper is unpacked to just its count.
     */
    suspend fun unread(): Int = json.decodeFromString(Unread.serializer(), call("/support/unread")).unread

    suspend fun activateCode(code: String): CodeResult =
        json.decodeFromString(CodeResult.serializer(), call("/codes/activate", "POST", obj("code" to code)))

    suspend fun gifts(): List<Gift> = json.decodeFromString(ListSerializer(Gift.serializer()), call("/gifts"))

    suspend fun referrals(): Referrals = json.decodeFromString(Referrals.serializer(), call("/referrals"))

    suspend fun withdraw(amount: Double, details: String) {
        // amount is sent as a JSON number, not a string.
        call("/withdrawals", "POST", buildJsonObject { put("amount", JsonPrimitive(amount)); put("details", JsonPrimitive(details)) })
    }

    suspend fun linkRequest(tgId: Long) {
        // tg_id is sent as a JSON number.
        call("/link/telegram/request", "POST", buildJsonObject { put("tg_id", JsonPrimitive(tgId)) })
    }

    /**
     * Returns the raw response text without decoding it.
     */
    suspend fun linkVerify(tgId: Long, code: String): String =
        call("/link/telegram/verify", "POST", buildJsonObject { put("tg_id", JsonPrimitive(tgId)); put("code", JsonPrimitive(code)) })

    /**
     * Sent without auth, so the version check also works when logged out.
     */
    suspend fun release(): Release =
        json.decodeFromString(Release.serializer(), call("/app/version?platform=android", auth = false))
}
