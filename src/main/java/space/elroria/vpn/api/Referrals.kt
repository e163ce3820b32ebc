/*
 * Serializable record of referral counts, amounts, limits, link and code, with earning and payout
 * lists.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/**
 * Each property has a default, so decoding fills in missing fields instead of failing.
 */
@Serializable
data class Referrals(
    val invited: Int = 0,
    val earned: Double = 0.0,
    val balance: Double = 0.0,
    val available: Double = 0.0,
    val maturing: Double = 0.0,
    val min: Int = 1000,
    val matureDays: Int = 7,
    val percent: Int = 30,
    val link: String = "",
    val code: String = "",
    val earnings: List<Earning> = emptyList(),
    val payouts: List<Payout> = emptyList(),
)
