/*
 * Serializable earning record; amount and ts default to zero when missing from input.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Earning(
    val amount: Double = 0.0,
    val ts: Long = 0L
)
