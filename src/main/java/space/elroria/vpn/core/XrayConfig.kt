package space.elroria.vpn.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import space.elroria.vpn.api.Api

/**
 * Builds the Xray JSON config for Android from the per-profile base config:
 *  - `log` is forced to the base loglevel (default warning) + access none;
 *  - the base `inbounds` and `metrics` blocks are dropped;
 *  - routing rules bound to the desktop-only local inbounds (socks/http) are re-targeted
 *    to the tun inbound, and metrics-only rules are dropped;
 *  - a single `tun` inbound is added in code;
 *  - `xray.tun.fd` (and the asset dir, when given) is injected into the `env` block.
 */
object XrayConfig {
    private val DESKTOP_INBOUNDS = setOf("socks_in", "http_in")
    private const val METRICS_INBOUND = "metrics_in" // desktop telemetry — irrelevant on mobile
    private const val TUN_TAG = "tun-in"

    fun forAndroid(serverConfig: String, tunFd: Int, mtu: Int = 1500, assetDir: String = ""): String {
        // Throws if serverConfig is not valid JSON or its top level is not an object.
        val base = Api.json.parseToJsonElement(serverConfig).jsonObject
        val out = buildJsonObject {
            // Base key order is kept; inbounds and env are appended after the copied keys.
            for ((key, value) in base) {
                when (key) {
                    "inbounds" -> Unit // replaced below
                    "env" -> Unit // rebuilt below (carries xray.tun.fd)
                    "metrics" -> Unit // desktop telemetry
                    "routing" -> put(key, retargetRouting(value))
                    "log" -> put(key, buildJsonObject { // no access log
                        val lvl = (value as? JsonObject)?.get("loglevel") as? JsonPrimitive
                        // A missing or non-primitive loglevel falls back to "warning".
                        put("loglevel", JsonPrimitive(lvl?.content ?: "warning"))
                        put("access", JsonPrimitive("none"))
                    })
                    else -> put(key, value)
                }
            }

            // The mobile TUN inbound, with sniffing so routing sees destinations.
            put("inbounds", buildJsonArray {
                add(buildJsonObject {
                    put("tag", JsonPrimitive(TUN_TAG))
                    put("protocol", JsonPrimitive("tun"))
                    // port is irrelevant for tun
                    put("port", JsonPrimitive(0))
                    put("settings", buildJsonObject {
                        put("name", JsonPrimitive("aura0"))
                        put("mtu", JsonPrimitive(mtu))
                    })
                    put("sniffing", buildJsonObject {
                        put("enabled", JsonPrimitive(true))
                        // Sniffed domains are used only for routing; the connection destination is
                        // not rewritten.
                        put("routeOnly", JsonPrimitive(true))
                        put("destOverride", buildJsonArray {
                            add(JsonPrimitive("http"))
                            add(JsonPrimitive("tls"))
                            add(JsonPrimitive("quic"))
                        })
                    })
                })
            })

            // Keep the base env vars, add the live tun fd (+ the asset dir when given).
            put("env", buildJsonObject {
                // Base env entries are copied first, so the live fd below replaces any base
                // xray.tun.fd.
                val env = base["env"] as? JsonObject ?: JsonObject(emptyMap())
                for ((k, v) in env) put(k, v)
                put("xray.tun.fd", JsonPrimitive(tunFd.toString()))
                if (assetDir.isNotEmpty()) put("xray.location.asset", JsonPrimitive(assetDir))
            })
        }
        return out.toString()
    }

    /**
     * Re-targets rules bound to desktop inbounds to `tun-in` (dropping the desktop and metrics
     * tags); drops metrics-only rules. Other rules are kept as they are.
     */
    internal fun retargetRouting(routing: JsonElement): JsonElement {
        // A routing block that is not an object, or has no rules array, passes through unchanged.
        val obj = routing as? JsonObject ?: return routing
        val rules = obj["rules"] as? JsonArray ?: return routing
        val newRules = buildJsonArray {
            for (r in rules) {
                val rule = r as? JsonObject
                val tags: List<String>? = when (val t = rule?.get("inboundTag")) {
                    is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.content }
                    is JsonPrimitive -> listOf(t.content)
                    else -> null
                }
                // Non-object rules and rules without inbound tags match every inbound, so they are
                // kept as is.
                if (rule == null || tags == null || tags.isEmpty()) {
                    add(r); continue
                }
                // A mixed list such as ["metrics_in","socks_in"] is not dropped; it is re-targeted
                // below.
                if (tags.all { it == METRICS_INBOUND }) continue // metrics-only rule — not for mobile
                val hasDesktop = tags.any { it in DESKTOP_INBOUNDS }
                if (!hasDesktop) { add(r); continue }
                val keep = tags.filter { it !in DESKTOP_INBOUNDS && it != METRICS_INBOUND }
                // For example, ["socks_in","metrics_in","dns_in"] becomes ["dns_in","tun-in"];
                // distinct avoids a second tun-in.
                val nt = (keep + TUN_TAG).distinct()
                add(buildJsonObject {
                    for ((k, v) in rule) {
                        if (k == "inboundTag") put(k, buildJsonArray { nt.forEach { t -> add(JsonPrimitive(t)) } })
                        else put(k, v)
                    }
                })
            }
        }
        // Only rules is swapped; the other routing keys keep their values and order.
        return buildJsonObject {
            for ((k, v) in obj) put(k, if (k == "rules") newRules else v)
        }
    }
}
