/*
 * Drives the xray core in libXray purely through reflection: every command is a JSON request
 * passed to the static invoke(String) method, and the reply is read back as success and error
 * fields. start registers a dynamic proxy whose protectFd hands the core's socket descriptors to
 * VpnService.protect, extracts the geo assets, settles the apiVersion and sends runXray with a
 * config built around the tun fd. stop sends stopXray and then resetDNS. The volatile fields cache
 * availability, the detected apiVersion and the version string across calls.
 */
package space.elroria.vpn.core

import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.lang.reflect.Proxy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import space.elroria.vpn.api.Api

/**
 * Ядро туннеля — xray-core через gomobile AAR (libXray), подключаемый по рефлексии.
 * Исходящие сокеты ядра защищаем через protect() в registerDialerController:
 * без этого они ушли бы в сам туннель (петля VPN).
 */
object Core {
    private const val TAG = "AuraCore"
    /**
     * Every Class.forName lookup of the core goes through this name; if the class is absent, start
     * fails and version() returns an empty string.
     */
    private const val LIB = "libXray.LibXray"

    /**
     * Set only after runXray reports success, so a failed start leaves stop() as a no-op.
     */
    @Volatile private var running: Boolean = false
    /**
     * Null means not yet checked; the first available() call stores the result and later calls
     * reuse it.
     */
    @Volatile private var available: Boolean? = null
    /** Версия API libXray; определяется перебором кандидатов и кэшируется. */
    @Volatile private var apiVersion: Int = 0
    /**
     * Only a non-empty result is stored, so a failed version lookup is retried on the next call.
     */
    @Volatile private var versionCache: String? = null

    val isRunning: Boolean get() = running

    /** Подключено ли ядро. Проверка через рефлексию, а не static import. */
    fun available(): Boolean = available ?: run {
        // Class.forName throws when the AAR is not on the classpath, and runCatching turns that
        // into false.
        val ok = runCatching { Class.forName(LIB) }.isSuccess
        if (!ok) Log.w(TAG, "libXray.aar не подключён — VPN работать не будет")
        available = ok
        ok
    }

    /**
     * Запустить ядро на готовом туннеле (fd) с конфигом сервера.
     */
    fun start(service: VpnService, serverConfig: String, tun: ParcelFileDescriptor, mtu: Int) {
        check(available()) { "Ядро не подключено к сборке (нет libXray.aar)" }
        val cls = Class.forName(LIB)

        // Регистрируем контроллеры до runXray, чтобы сокеты ядра защищались через protect().
        val dialer = Proxy.newProxyInstance(
            Class.forName("libXray.DialerController").classLoader,
            arrayOf<Class<*>>(Class.forName("libXray.DialerController")),
        ) { proxy, method, args ->
            when (method.name) {
                "protectFd" -> (args?.getOrNull(0) as? Number)?.let { service.protect(it.toInt()) } ?: false
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.getOrNull(0)
                "toString" -> "AuraDialerController"
                else -> false
            }
        }
        cls.getMethod("registerDialerController", Class.forName("libXray.DialerController")).invoke(null, dialer)
        // The same proxy object is registered as the listener controller, so its protectFd handler
        // serves both registrations.
        cls.getMethod("registerListenerController", Class.forName("libXray.DialerController")).invoke(null, dialer)

        // DNS через ядро, если эта версия ядра умеет setDNS; иначе только предупреждение.
        runCatching {
            // If the core lacks setDNS, getMethod throws inside runCatching, so start only logs
            // and continues.
            cls.getMethod("setDNS", Class.forName("libXray.DialerController"), String::class.java)
                .invoke(null, dialer, "1.1.1.1:53")
        }.onFailure { Log.w(TAG, "setDNS не поддержан этой версией ядра: ${it.message}") }

        // Ядру нужны geoip.dat и geosite.dat — выкладываем их из assets на диск.
        val assetDir = GeoAssets.ensure(service.applicationContext)
        // An empty directory path aborts start with IllegalStateException before the core is asked
        // to run.
        check(assetDir.isNotEmpty()) { "В сборке нет geoip.dat и geosite.dat — положите их в app/src/main/assets" }

        // Settled before building the request so runXray is sent with the same version the core
        // accepted for xrayVersion.
        val protoVer = detectApiVersion(cls)
        val xrayJson = XrayConfig.forAndroid(serverConfig, tun.fd, mtu, assetDir)

        val request = buildJsonObject {
            put("apiVersion", protoVer)
            put("method", "runXray")
            put("payload", buildJsonObject { put("xrayJson", xrayJson) })
        }.toString()

        val r = invoke(cls, request)
        // A blank error text is replaced by a generic message; error() throws, and running stays
        // false.
        if (!r.first) error(r.second.ifBlank { "ядро не запустилось" })
        running = true
        Log.i(TAG, "ядро запущено, туннель fd=${tun.fd}")
    }

    fun stop() {
        if (!running) return
        // Cleared before the request, so even if stopXray fails, a repeated stop() returns at
        // once.
        running = false
        runCatching {
            val cls = Class.forName(LIB)
            val request = buildJsonObject {
                put("apiVersion", if (apiVersion > 0) apiVersion else detectApiVersion(cls))
                put("method", "stopXray")
                put("payload", buildJsonObject {})
            }
            invoke(cls, request.toString())
            // Nested runCatching keeps a missing resetDNS from being logged as a stop failure.
            runCatching { cls.getMethod("resetDNS").invoke(null) }
        }.onFailure { Log.w(TAG, "остановка ядра: ${it.message}") }
        Log.i(TAG, "ядро остановлено")
    }

    /** Подбирает apiVersion, которую понимает ядро: вызывает xrayVersion с кандидатами,
     *  пока ответ не перестанет жаловаться на apiVersion. */
    private fun detectApiVersion(cls: Class<*>): Int {
        if (apiVersion > 0) return apiVersion
        // Candidates are probed in this order; if 3 is answered with an apiVersion complaint and 2
        // succeeds, 2 is cached.
        for (candidate in intArrayOf(3, 2, 4, 5, 1)) {
            val request = buildJsonObject {
                put("apiVersion", candidate); put("method", "xrayVersion"); put("payload", buildJsonObject {})
            }.toString()
            val (ok, err) = invoke(cls, request)
            // A failure whose error text does not mention apiVersion (case-insensitive), such as
            // an unknown method, still counts as acceptance.
            if (ok || !err.contains("apiVersion", true)) {
                apiVersion = candidate
                Log.i(TAG, "ядро понимает apiVersion=$candidate")
                return candidate
            }
        }
        Log.w(TAG, "не удалось определить apiVersion, пробуем 3")
        // The fallback is cached too, so later calls skip probing.
        apiVersion = 3
        return 3
    }

    /** Версия ядра (x.y.z) или пустая строка, если её не удалось получить. */
    fun version(): String {
        versionCache?.let { return it }
        if (!available()) return ""
        val result = runCatching {
            val cls = Class.forName(LIB)
            val request = buildJsonObject {
                put("apiVersion", detectApiVersion(cls))
                put("method", "xrayVersion")
                put("payload", buildJsonObject {})
            }.toString()
            // Calls the core directly rather than the invoke helper because the data field is
            // needed; a non-String reply yields "".
            val raw = cls.getMethod("invoke", String::class.java).invoke(null, request) as? String ?: return@runCatching ""
            val data = Api.json.parseToJsonElement(raw).jsonObject["data"]
            val text = when {
                data is JsonObject -> (data["version"] as? JsonPrimitive)?.content.orEmpty()
                data is JsonPrimitive && data.isString -> data.content
                else -> ""
            }
            // For text "Xray 1.8.24 (Go)" this gives "1.8.24"; without an x.y.z match it falls
            // back to the first 20 characters.
            Regex("\\d+\\.\\d+\\.\\d+").find(text)?.value ?: text.take(20)
        }.getOrDefault("")
        if (result.isNotEmpty()) versionCache = result
        return result
    }

    /** Вызов libXray.invoke: возвращает (успех, текст ошибки). */
    private fun invoke(cls: Class<*>, request: String): Pair<Boolean, String> {
        val raw = cls.getMethod("invoke", String::class.java).invoke(null, request) as? String
            ?: return false to "ядро не ответило"
        return try {
            val obj = Api.json.parseToJsonElement(raw).jsonObject
            // Comparing content means both JSON true and the string "true" count as success; a
            // missing field counts as failure.
            val ok = obj["success"]?.jsonPrimitive?.content == "true"
            ok to (obj["error"]?.jsonPrimitive?.content ?: "")
        } catch (e: Exception) {
            // An unparseable reply is reported as failure with the parser's message.
            false to (e.message ?: "неразборчивый ответ ядра")
        }
    }
}
