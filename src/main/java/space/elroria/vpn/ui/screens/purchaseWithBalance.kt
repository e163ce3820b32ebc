package space.elroria.vpn.ui.screens

import androidx.compose.runtime.MutableState

import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Pricing
import space.elroria.vpn.api.ShopItem

// Pays from the balance; a gift purchase yields a code to show, otherwise a message is posted.
internal suspend fun purchaseWithBalance(
    kind: String,
    item: ShopItem,
    onMessage: (String) -> Unit,
    onPurchased: () -> Unit,
    balanceGift: MutableState<String?>,
    run: (suspend () -> Unit) -> Unit,
    pricing: MutableState<Pricing?>,
    failed: MutableState<Boolean>,
) {
    val result = Api.buyWithBalance(kind, item.code)
    val code = result.giftCode
    // A non-null gift code goes to balanceGift for display, and then no paid-amount message is
    // posted.
    if (code != null) {
        balanceGift.value = code
    } else {
        onMessage("Оплачено с баланса — ${result.amount} ₽")
    }
    // Runs for gift and non-gift purchases alike, followed by a pricing reload; a failed purchase
    // call reaches neither.
    onPurchased()
    loadPricing(run, pricing, failed)
}
