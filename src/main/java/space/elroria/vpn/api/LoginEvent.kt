package space.elroria.vpn.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A single login record: time, device, OS and masked IP. */
@Serializable
data class LoginEvent(
    val ts: Long = 0,
    val device: String = "",
    val os: String = "",
    @SerialName("ip_masked") val ip: String = "",
)
