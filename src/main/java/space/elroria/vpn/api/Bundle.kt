package space.elroria.vpn.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Absent JSON fields decode to these defaults, so bundles start active with three-hour refresh.
 */
@Serializable
data class Bundle(
    val servers: List<Server> = emptyList(),
    val configs: Map<String, JsonElement> = emptyMap(),
    val active: Boolean = true,
    /** how often to refresh the bundle, in hours */
    val refreshHours: Int = 3,
)
