/*
 * Serializable payment status where an absent kind decodes as empty and an absent giftCode as
 * null.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatus(
    val status: String,
    val kind: String = "",
    val giftCode: String? = null,
)
