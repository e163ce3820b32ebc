/*
 * Holds one serializable shop offer with its price and amounts.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/**
 * basePrice equals price unless given separately.
 */
@Serializable data class ShopItem(val code: String, val name: String, val price: Int, val basePrice: Int = price, val days: Int = 0, val devices: Int = 0, val gb: Int = 0)
