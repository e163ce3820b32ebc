package space.elroria.vpn.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A server's xray config as /vpn/config and /guest/config answer it. An empty server means the
 * requested one; the config itself is required.
 */
@Serializable
data class VpnConfig(
    val server: String = "",
    val config: JsonElement,
)
