/*
 * Holds one device entry as a serializable record; every field has a default, so decoding accepts
 * input with missing keys.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceItem(
    val hwid: String = "",
    val name: String = "",
    val platform: String = "",
    val connectedAt: String = "",
    val time: String = "",
    val os: String = "",
    val osLabel: String = "",
    val app: String = "",
    val current: Boolean = false
)
