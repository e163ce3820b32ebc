/*
 * Holds a user's account profile as a serializable data class, giving every field a default so
 * decoding can leave keys out, plus two status checks.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: Int = 0,
    val email: String = "",
    val name: String = "",
    val avatar: String? = null,
    val status: String = "",
    val subscriptionUntil: String? = null,
    val devicesUsed: Int = 0,
    val devicesLimit: Int = 0,
    val cdnUsedGb: Double = 0.0,
    val cdnLimitGb: Double = 0.0,
    val cdnBlocked: Boolean = false,
    val lifetimeTrafficGb: Double = 0.0,
    val trafficUsedGb: Double = 0.0,
    val trafficLimitGb: Double = 0.0,
    val balance: Double = 0.0,
    val autoUpdateHours: Int = 3,
    val telegramLinked: Boolean = false,
    val telegramId: Long? = null,
    val botUsername: String = "ExampleHelperBot",
    val referralInvited: Int = 0,
    val referralEarned: Double = 0.0,
    val referralCode: String = "",
) {
    /**
     * Case-sensitive exact match, recomputed from status on each access.
     */
    val isActive get() = status == "ACTIVE"
    /**
     * Never true together with isActive, since status holds one string.
     */
    val isLimited get() = status == "LIMITED"
}
