// Stand-in for the AuraVPN backend (Api.BASE), which can't be had here: this file is the
// in-memory state behind the stand-in server (accounts, tokens, devices, servers, shop, codes,
// gifts, payments, support, referrals). Tests may read and change any of it.
package backend

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The moment without its fraction of a second, so it prints as 2027-01-20T10:00:00Z. */
fun Instant.secs(): Instant = truncatedTo(ChronoUnit.SECONDS)

/** Knobs tests may turn; the defaults are what a fresh backend answers. */
class Settings {
    @Volatile var version = "1.4.1"
    @Volatile var url = "https://example.net/download/auravpn-android.apk"
    @Volatile var notes: List<String> = listOf("Исправления и улучшения стабильности")
    @Volatile var critical = false
    @Volatile var trialDays = 3L
    @Volatile var trialTrafficGb = 5.0
    @Volatile var trialDevices = 2
    @Volatile var codeCooldownSec = 60L
    @Volatile var codeTtlSec = 15 * 60L
    @Volatile var refreshHours = 3
    /** false: /vpn/bundle and /guest/bundle answer 404, so the app falls back to the plain lists. */
    @Volatile var bundleAvailable = true
    @Volatile var referralPercent = 30
    @Volatile var withdrawMin = 1000
    @Volatile var matureDays = 7
    @Volatile var botUsername = "ExampleHelperBot"
    /** The bot subscription a Telegram ID brings when botSubscriptions has no entry for it. */
    @Volatile var botDefaultDays = 30L
    @Volatile var botDefaultDevices = 3
}

class Device(val hwid: String, var model: String, var osLabel: String, val connectedAt: Instant) {
    @Volatile var lastSeen: Instant = connectedAt
}

class Login(val ts: Long, val device: String, val os: String, val ip: String)
class Earning(val amount: Double, val ts: Long)
class Payout(val amount: Double, val details: String, val ts: Long) { @Volatile var status = "pending" }
class Message(val id: Int, val from: String, val text: String, val ts: Long, val image: String) { @Volatile var read = from == "me" }
class Promo(val code: String, val name: String, val percent: Int)
class ShopItem(val code: String, val name: String, val basePrice: Int, val days: Int = 0, val devices: Int = 0, val gb: Int = 0)
class Gift(val code: String, val name: String, val days: Int, val buyerId: Int?) {
    val createdAt: Instant = Instant.now()
    @Volatile var redeemedBy: Int? = null
}
class BotSubscription(var until: Instant, var devices: Int, var cdnGb: Double = 0.0)
class GuestLink(val url: String, val tags: MutableList<String>, val uuid: String = UUID.randomUUID().toString()) {
    @Volatile var active = true
}
class Pending(val code: String, val sentAt: Instant, val accountId: Int = 0)

class Payment(
    val id: String, val accountId: Int, val kind: String, val code: String,
    val method: String, val amount: Int, val createdAt: Instant,
) {
    /** "pending" forever unless a test sets "paid" (or "failed"/"expired"): billing is not here. */
    @Volatile var status = "pending"
    @Volatile var giftCode: String? = null
    @Volatile var applied = false
}

class Account(val id: Int, val email: String, @Volatile var passwordHash: String, val referrerId: Int?) {
    val uuid: String = UUID.randomUUID().toString()
    @Volatile var name = email.substringBefore('@')
    @Volatile var verified = false
    val verifiedHwids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    @Volatile var subscriptionUntil: Instant? = null
    /** On the trial: traffic is capped by trafficLimitGb and bypass traffic can't be bought. */
    @Volatile var trial = true
    @Volatile var trafficUsedGb = 0.0
    @Volatile var trafficLimitGb = 0.0
    @Volatile var lifetimeTrafficGb = 0.0
    @Volatile var cdnUsedGb = 0.0
    @Volatile var cdnLimitGb = 0.0
    @Volatile var devicesLimit = 0
    val devices: MutableList<Device> = java.util.concurrent.CopyOnWriteArrayList()
    /** Money on the account: spent in the shop, withdrawn by referral payouts. */
    @Volatile var balance = 0.0
    val earnings: MutableList<Earning> = java.util.concurrent.CopyOnWriteArrayList()
    val payouts: MutableList<Payout> = java.util.concurrent.CopyOnWriteArrayList()
    @Volatile var promo: Promo? = null
    @Volatile var telegramId: Long? = null
    @Volatile var referralRewarded = false
    val logins: MutableList<Login> = java.util.concurrent.CopyOnWriteArrayList()
    val support: MutableList<Message> = java.util.concurrent.CopyOnWriteArrayList()

    /** "ACTIVE", "LIMITED" (trial traffic used up), "EXPIRED", or "" when there never was a subscription. */
    fun status(now: Instant = Instant.now()): String {
        val until = subscriptionUntil ?: return ""
        return when {
            !until.isAfter(now) -> "EXPIRED"
            trial && trafficLimitGb > 0 && trafficUsedGb >= trafficLimitGb -> "LIMITED"
            else -> "ACTIVE"
        }
    }

    /** Part of the balance earned less than matureDays ago, which can't be withdrawn yet. */
    fun maturing(matureDays: Int, now: Instant = Instant.now()): Double {
        val edge = now.minus(Duration.ofDays(matureDays.toLong())).epochSecond
        return earnings.filter { it.ts > edge }.sumOf { it.amount }.coerceAtMost(balance).coerceAtLeast(0.0)
    }

    fun available(matureDays: Int): Double = (balance - maturing(matureDays)).coerceAtLeast(0.0)
}

/** A VPN server: a real loopback TCP listener (accepts and closes) so the app's TCP ping measures something. */
class ServerNode(val tag: String, val name: String, val country: String) {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val address = "127.0.0.1"
    val port: Int = socket.localPort

    init {
        thread(isDaemon = true, name = "backend-server-$tag") {
            while (!socket.isClosed) runCatching { socket.accept().close() }
        }
    }

    fun close() = runCatching { socket.close() }

    fun json(): JsonObject = buildJsonObject {
        put("tag", tag); put("name", name); put("country", country); put("proto", "vless")
        put("address", address); put("port", port); put("balancer", false); put("transport", "tcp")
    }
}

class State {
    val settings = Settings()
    /** By lower-case e-mail. */
    val accounts = ConcurrentHashMap<String, Account>()
    /** token -> account uuid; a token missing here is revoked. */
    val tokens = ConcurrentHashMap<String, String>()
    /** "verify:<email>" / "reset:<email>" -> the last code sent. */
    val mailCodes = ConcurrentHashMap<String, Pending>()
    val telegramCodes = ConcurrentHashMap<Long, Pending>()
    val botSubscriptions = ConcurrentHashMap<Long, BotSubscription>()
    val payments = ConcurrentHashMap<String, Payment>()
    val promos = ConcurrentHashMap<String, Promo>()
    val gifts = ConcurrentHashMap<String, Gift>()
    val guestLinks = ConcurrentHashMap<String, GuestLink>()
    val servers: MutableList<ServerNode> = java.util.concurrent.CopyOnWriteArrayList()
    val plans: MutableList<ShopItem> = java.util.concurrent.CopyOnWriteArrayList()
    val deviceItems: MutableList<ShopItem> = java.util.concurrent.CopyOnWriteArrayList()
    val trafficItems: MutableList<ShopItem> = java.util.concurrent.CopyOnWriteArrayList()

    private val random = SecureRandom()
    private val secret = ByteArray(32).also { random.nextBytes(it) }
    private var nextId = 1001
    private var nextMessageId = 1

    init {
        servers += ServerNode("de-1", "Германия", "DE")
        servers += ServerNode("nl-1", "Нидерланды", "NL")
        servers += ServerNode("fi-1", "Финляндия", "FI")
        servers += ServerNode("kz-1", "Казахстан", "KZ")
        guestLinks[DEMO_GUEST_LINK] = GuestLink(DEMO_GUEST_LINK, mutableListOf("de-1", "nl-1", "fi-1"))
        listOf(Promo("AURA10", "Скидка 10%", 10), Promo("SPRING25", "Весенняя скидка 25%", 25)).forEach { promos[it.code] = it }
        gifts["GIFT-DEMO-0030"] = Gift("GIFT-DEMO-0030", "Подписка на 1 месяц", 30, null)
        plans += ShopItem("m1", "1 месяц", 199, days = 30)
        plans += ShopItem("m3", "3 месяца", 549, days = 90)
        plans += ShopItem("m12", "12 месяцев", 1990, days = 365)
        deviceItems += ShopItem("dev1", "+1 устройство", 99, devices = 1)
        deviceItems += ShopItem("dev3", "+3 устройства", 249, devices = 3)
        trafficItems += ShopItem("gb50", "50 ГБ обхода", 149, gb = 50)
        trafficItems += ShopItem("gb200", "200 ГБ обхода", 449, gb = 200)
    }

    fun account(email: String): Account? = accounts[email.trim().lowercase()]
    fun byId(id: Int): Account? = accounts.values.firstOrNull { it.id == id }
    fun byUuid(uuid: String): Account? = accounts.values.firstOrNull { it.uuid == uuid }
    fun server(tag: String): ServerNode? = servers.firstOrNull { it.tag == tag }

    /** A new account on the trial; not verified until its e-mail code is entered. */
    @Synchronized
    fun newAccount(email: String, password: String, referrerId: Int? = null): Account {
        val a = Account(nextId++, email.trim().lowercase(), hashPassword(password), referrerId)
        a.subscriptionUntil = Instant.now().plus(Duration.ofDays(settings.trialDays)).secs()
        a.trafficLimitGb = settings.trialTrafficGb
        a.devicesLimit = settings.trialDevices
        accounts[a.email] = a
        return a
    }

    fun hashPassword(password: String): String {
        val salt = ByteArray(16).also { random.nextBytes(it) }
        return "pbkdf2$$PBKDF2_ROUNDS$${b64(salt)}$${b64(pbkdf2(password, salt, PBKDF2_ROUNDS))}"
    }

    fun checkPassword(a: Account, password: String): Boolean {
        val parts = a.passwordHash.split('$')
        if (parts.size != 4) return false
        val salt = Base64.getDecoder().decode(parts[2])
        return java.security.MessageDigest.isEqual(pbkdf2(password, salt, parts[1].toInt()), Base64.getDecoder().decode(parts[3]))
    }

    private fun pbkdf2(password: String, salt: ByteArray, rounds: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, rounds, 256)).encoded

    /** header.payload.signature; the payload is base64url (no padding) JSON with the account uuid as `sub`. */
    fun newToken(a: Account): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val header = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val claims = buildJsonObject { put("sub", a.uuid); put("uid", a.id); put("iat", Instant.now().epochSecond); put("jti", hex(8)) }
        val payload = enc.encodeToString(claims.toString().toByteArray())
        val token = "$header.$payload.${enc.encodeToString(sign("$header.$payload"))}"
        tokens[token] = a.uuid
        return token
    }

    /** The account a token belongs to, or null when it is forged, unknown or revoked. */
    fun accountForToken(token: String): Account? {
        val dot = token.lastIndexOf('.')
        if (dot < 0) return null
        val sig = runCatching { Base64.getUrlDecoder().decode(token.substring(dot + 1)) }.getOrNull() ?: return null
        if (!java.security.MessageDigest.isEqual(sig, sign(token.substring(0, dot)))) return null
        return tokens[token]?.let { byUuid(it) }
    }

    fun revokeAll(a: Account) { tokens.entries.removeIf { it.value == a.uuid } }

    private fun sign(text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(text.toByteArray())

    fun code6(): String = "%06d".format(random.nextInt(1_000_000))
    fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    @Synchronized fun messageId(): Int = nextMessageId++
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /** Shop price after the account's promo: basePrice 199 at 10 % gives 179. */
    fun price(a: Account, item: ShopItem): Int = item.basePrice * (100 - (a.promo?.percent ?: 0)) / 100

    /** Why bypass traffic can't be bought right now, or "" when it can. */
    fun trafficBlocked(a: Account): String = when {
        a.trial -> "Обход белых списков докупается к платной подписке — на пробном периоде он недоступен."
        a.status() != "ACTIVE" -> "Обход белых списков докупается к действующей подписке. Сначала продлите её."
        else -> ""
    }

    /** Applies a purchase; a gift creates an unredeemed gift code and returns it. */
    fun fulfil(a: Account, kind: String, item: ShopItem): String? = when (kind) {
        "plan" -> { extend(a, item.days.toLong()); null }
        "device" -> { a.devicesLimit += item.devices; null }
        "cdn" -> { a.cdnLimitGb += item.gb; null }
        "gift" -> {
            val code = "GIFT-" + hex(4).uppercase()
            gifts[code] = Gift(code, "Подписка: ${item.name}", item.days, a.id)
            code
        }
        else -> null
    }

    /** A paid extension: from max(now, current end), and the trial limits are lifted. */
    fun extend(a: Account, days: Long) {
        val now = Instant.now().secs()
        val from = a.subscriptionUntil?.takeIf { it.isAfter(now) } ?: now
        a.subscriptionUntil = from.plus(Duration.ofDays(days))
        endTrial(a)
    }

    fun endTrial(a: Account) {
        a.trial = false
        a.trafficLimitGb = 0.0
        a.trafficUsedGb = 0.0
    }

    /** Referral money: adds to earnings and to the balance. An earning older than matureDays can be withdrawn. */
    fun addEarning(a: Account, amount: Double, at: Instant = Instant.now()) {
        a.earnings += Earning(amount, at.epochSecond)
        a.balance += amount
    }

    fun close() = servers.forEach { it.close() }

    companion object {
        const val DEMO_GUEST_LINK = "https://sub.example.net/s/guest-demo"
        private const val PBKDF2_ROUNDS = 10_000
    }
}
