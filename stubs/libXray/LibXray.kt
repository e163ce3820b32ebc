/*
 * Stand-in for libXray, the gomobile build of the xray core that Core loads by reflection; the
 * real AAR can't be had here. It holds exactly the members Core calls, reads each request as
 * Core writes it and answers in the shape Core reads. It runs no proxy and opens no connection
 * to any address in the config.
 */
package libXray

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The socket guard that the core calls before it uses a socket of its own. */
interface DialerController {
    fun protectFd(fd: Long): Boolean
}

object LibXray {
    /** The request format version this core understands. */
    @JvmStatic var apiVersion = 3
    const val VERSION = "25.3.6"

    @JvmStatic var dialer: DialerController? = null
    @JvmStatic var listener: DialerController? = null
    @JvmStatic var dns: String = ""
    /** The config of the running core, as runXray received it; null while stopped. */
    @JvmStatic var running: JsonObject? = null

    @JvmStatic fun registerDialerController(controller: DialerController) { dialer = controller }

    @JvmStatic fun registerListenerController(controller: DialerController) { listener = controller }

    @JvmStatic fun setDNS(controller: DialerController, server: String) { dns = server }

    @JvmStatic fun resetDNS() { dns = "" }

    @JvmStatic fun invoke(request: String): String = try {
        val req = Json.parseToJsonElement(request).jsonObject
        val version = req["apiVersion"]?.jsonPrimitive?.content?.toIntOrNull()
        if (version != apiVersion) fail("unsupported apiVersion $version, want $apiVersion")
        else when (val method = req["method"]?.jsonPrimitive?.content) {
            "xrayVersion" -> ok(JsonPrimitive("Xray $VERSION"))
            "runXray" -> runXray(req["payload"] as? JsonObject)
            "stopXray" -> { running = null; ok(null) }
            else -> fail("unknown method $method")
        }
    } catch (e: Exception) {
        fail("bad request: ${e.message}")
    }

    private fun runXray(payload: JsonObject?): String {
        val text = (payload?.get("xrayJson") as? JsonPrimitive)?.content ?: return fail("payload.xrayJson is missing")
        val config = Json.parseToJsonElement(text) as? JsonObject ?: return fail("xrayJson is not an object")
        val tun = (config["inbounds"] as? JsonArray)?.any { (it as? JsonObject)?.get("protocol")?.jsonPrimitive?.content == "tun" } == true
        if (!tun) return fail("no tun inbound")
        val fd = (config["env"] as? JsonObject)?.get("xray.tun.fd")?.jsonPrimitive?.content?.toLongOrNull()
            ?: return fail("env xray.tun.fd is missing")
        if (config["outbounds"] !is JsonArray) return fail("no outbounds")
        // The real core guards its outgoing socket here; the stand-in hands the guard the tun fd.
        dialer?.protectFd(fd)
        running = config
        return ok(null)
    }

    private fun ok(data: JsonElement?): String = buildJsonObject {
        put("success", JsonPrimitive(true))
        if (data != null) put("data", data)
    }.toString()

    private fun fail(error: String): String = buildJsonObject {
        put("success", JsonPrimitive(false))
        put("error", JsonPrimitive(error))
    }.toString()
}
