/*
 * Requests a "crypto" payment for a shop item, then opens the returned pay link in whichever app
 * handles it.
 */
package space.elroria.vpn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

import space.elroria.vpn.api.Api
import space.elroria.vpn.api.ShopItem

internal suspend fun startCryptoPayment(
    kind: String,
    item: ShopItem,
    onPaymentStarted: (String) -> Unit,
    context: Context,
) {
    val payment = Api.buy(kind, item.code, "crypto")
    // The caller receives the payment id before the pay page opens.
    onPaymentStarted(payment.paymentId)
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(payment.payUrl)))
}
