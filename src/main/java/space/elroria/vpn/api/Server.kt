/*
 * Serializable server entry; only tag and name are required, and other fields fall back to their
 * defaults when absent.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Server(
    val tag: String,
    val name: String,
    val country: String = "XX",
    val proto: String = "",
    val address: String = "",
    val port: Int = 0,
    val balancer: Boolean = false,
    val transport: String = "tcp",
)
