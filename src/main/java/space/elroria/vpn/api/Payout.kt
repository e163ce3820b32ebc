/*
 * Models one payout as a kotlinx-serializable value.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/**
 * Defaults let input that lacks any key still decode.
 */
@Serializable
data class Payout(
    val amount: Double = 0.0,
    val status: String = "",
    val ts: Long = 0L,
    val comment: String = ""
)
