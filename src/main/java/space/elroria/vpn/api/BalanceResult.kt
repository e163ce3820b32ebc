/*
 * Serializable balance reply; absent keys decode to the false, zero or null defaults.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class BalanceResult(
    val ok: Boolean = false,
    val amount: Int = 0,
    val balance: Double = 0.0,
    val giftCode: String? = null,
)
