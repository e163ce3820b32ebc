package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/** A gift identified by its code, with an optional name and redemption state. */
@Serializable
data class Gift(
    val code: String,
    val name: String = "",
    val redeemed: Boolean = false,
)
