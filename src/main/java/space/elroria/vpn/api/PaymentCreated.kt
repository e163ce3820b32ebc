/*
 * Serializable payment record with its id and pay link; an absent amount decodes as 0.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class PaymentCreated(
    val paymentId: String,
    val payUrl: String,
    val amount: Int = 0,
)
