/*
 * Carries shop pricing as a serializable value: promo details, a balance and three lists of
 * ShopItem.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input that lacks a key still decodes.
 */
@Serializable
data class Pricing(
    val promoPercent: Int = 0,
    val promoCode: String = "",
    val balance: Double = 0.0,
    val plans: List<ShopItem> = emptyList(),
    val devices: List<ShopItem> = emptyList(),
    val traffic: List<ShopItem> = emptyList(),
    val trafficBlocked: String = "",
)
