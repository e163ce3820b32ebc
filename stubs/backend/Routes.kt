// Stand-in for the AuraVPN backend (Api.BASE), which can't be had here: the handlers of the
// stand-in server, one per path the app's Api calls, working on the in-memory State. Errors are
// `{"detail": ..., "code": ...}`; mail and Telegram codes go to the log.
package backend

import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal class Routes(private val b: Backend) {
    private val s get() = b.state
    private val cfg get() = b.state.settings

    fun dispatch(c: Call): Reply {
        val p = c.path
        return when {
            p == "/auth/register" -> c.on("POST") { register(c) }
            p == "/auth/login" -> c.on("POST") { login(c) }
            p == "/auth/verify-email" -> c.on("POST") { verifyEmail(c) }
            p == "/auth/resend-code" -> c.on("POST") { resendCode(c) }
            p == "/auth/reset-request" -> c.on("POST") { resetRequest(c) }
            p == "/auth/reset-confirm" -> c.on("POST") { resetConfirm(c) }
            p == "/me" -> c.on("GET") { userJson(auth(c)) }
            p == "/me/name" -> c.on("PATCH") { setName(c) }
            p == "/me/logins" -> c.on("GET") { logins(c) }
            p == "/me/sessions/revoke" -> c.on("POST") { auth(c).let { s.revokeAll(it); b.log("all sessions of ${it.email} revoked"); OK } }
            p == "/me/password" -> c.on("POST") { changePassword(c) }
            p == "/devices" -> c.on("GET") { devices(c) }
            p.startsWith("/devices/") -> c.on("DELETE") { deleteDevice(c, URLDecoder.decode(p.removePrefix("/devices/"), "UTF-8")) }
            p == "/servers" -> c.on("GET") { auth(c); JsonArray(s.servers.map { it.json() }) }
            p == "/vpn/bundle" -> c.on("GET") { bundle(c) }
            p == "/vpn/config" -> c.on("GET") { vpnConfig(c) }
            p == "/guest/bundle" -> c.on("POST") { guestBundle(c) }
            p == "/guest/servers" -> c.on("POST") { JsonArray(guestNodes(guest(c)).map { it.json() }) }
            p == "/guest/config" -> c.on("POST") { guestConfig(c) }
            p == "/pricing" -> c.on("GET") { pricing(c) }
            p == "/payments/create" -> c.on("POST") { createPayment(c) }
            p == "/payments/balance" -> c.on("POST") { payWithBalance(c) }
            p.startsWith("/payments/") -> c.on("GET") { paymentStatus(c, p.removePrefix("/payments/")) }
            p.startsWith("/pay/") -> payPage(p.removePrefix("/pay/"))
            p == "/codes/activate" -> c.on("POST") { activateCode(c) }
            p == "/gifts" -> c.on("GET") { gifts(c) }
            p == "/support/messages" && c.method == "POST" -> Reply(200, supportSend(c))
            p == "/support/messages" -> c.on("GET") { supportHistory(c) }
            p == "/support/unread" -> c.on("GET") { auth(c).let { a -> obj { put("unread", a.support.count { it.from == "support" && !it.read }) } } }
            p == "/referrals" -> c.on("GET") { referrals(c) }
            p == "/withdrawals" -> c.on("POST") { withdraw(c) }
            p == "/link/telegram/request" -> c.on("POST") { telegramRequest(c) }
            p == "/link/telegram/verify" -> c.on("POST") { telegramVerify(c) }
            p == "/app/version" -> c.on("GET") { release(c) }
            else -> throw HttpError(404, "Не найдено", "not_found")
        }
    }

    private inline fun Call.on(m: String, block: () -> JsonElement): Reply {
        if (method != m) throw HttpError(405, "Метод не поддерживается", "method_not_allowed")
        return Reply(200, block())
    }

    // --- auth ---

    private fun auth(c: Call): Account {
        val token = c.header("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        if (token.isEmpty()) throw HttpError(401, "Войдите в аккаунт", "unauthorized")
        return s.accountForToken(token) ?: throw HttpError(401, "Сессия истекла — войдите заново", "unauthorized")
    }

    private fun email(c: Call): String = c.str("email").lowercase().also {
        if (!EMAIL.matches(it)) throw HttpError(422, "Введите корректную почту", "bad_email")
    }

    private fun checkNewPassword(pw: String) {
        if (pw.length < 8) throw HttpError(422, "Пароль — минимум 8 символов", "weak_password")
    }

    /** "Mails" a new code (to the log). Within the cooldown: 429 when [strict], else the last code stays valid. */
    private fun sendMailCode(email: String, purpose: String, strict: Boolean) {
        val key = "$purpose:$email"
        val wait = s.mailCodes[key]?.let { cfg.codeCooldownSec - Duration.between(it.sentAt, Instant.now()).seconds } ?: 0
        if (wait > 0) {
            if (strict) throw HttpError(429, "Новый код можно запросить через $wait с", "cooldown") else return
        }
        val code = s.code6()
        s.mailCodes[key] = Pending(code, Instant.now())
        b.log("mail to $email: ${if (purpose == "reset") "password reset" else "verification"} code $code")
    }

    private fun checkMailCode(email: String, purpose: String, code: String) {
        val key = "$purpose:$email"
        val p = s.mailCodes[key] ?: throw HttpError(400, "Неверный код", "bad_code")
        if (Duration.between(p.sentAt, Instant.now()).seconds > cfg.codeTtlSec) throw HttpError(400, "Код устарел — запросите новый", "code_expired")
        if (p.code != code) throw HttpError(400, "Неверный код", "bad_code")
        s.mailCodes.remove(key)
    }

    private fun register(c: Call): JsonElement {
        val email = email(c)
        val password = c.text("password")
        checkNewPassword(password)
        val ref = c.body["referrer"]?.takeUnless { it is JsonNull }?.let {
            c.long("referrer")?.toInt() ?: throw HttpError(422, "Номер приглашения — только цифры", "bad_referrer")
        }
        if (ref != null && s.byId(ref) == null) throw HttpError(422, "Приглашение с таким номером не найдено", "bad_referrer")
        val existing = s.account(email)
        if (existing?.verified == true) throw HttpError(409, "Аккаунт с такой почтой уже есть — войдите", "email_taken")
        if (existing != null) existing.passwordHash = s.hashPassword(password)
        else s.newAccount(email, password, ref).also { b.log("account ${it.email} (#${it.id}) registered" + (ref?.let { r -> ", invited by #$r" } ?: "")) }
        sendMailCode(email, "verify", strict = false)
        return obj { put("needsVerification", true); put("email", email) }
    }

    private fun login(c: Call): JsonElement {
        val a = s.account(c.str("email"))
        if (a == null || !s.checkPassword(a, c.text("password"))) throw HttpError(401, "Неверная почта или пароль", "bad_credentials")
        val hwid = c.hwid
        val reason = when {
            !a.verified -> "verify_email"
            hwid == null || hwid !in a.verifiedHwids -> "new_device"
            else -> return signIn(a, c)
        }
        sendMailCode(a.email, "verify", strict = false)
        return obj { put("needsVerification", true); put("email", a.email); put("reason", reason) }
    }

    private fun verifyEmail(c: Call): JsonElement {
        val a = s.account(c.str("email")) ?: throw HttpError(400, "Неверный код", "bad_code")
        checkMailCode(a.email, "verify", c.str("code"))
        a.verified = true
        c.hwid?.let { a.verifiedHwids += it }
        return signIn(a, c)
    }

    private fun resendCode(c: Call): JsonElement {
        val a = s.account(c.str("email")) ?: throw HttpError(404, "Аккаунт с такой почтой не найден", "not_found")
        sendMailCode(a.email, "verify", strict = true)
        return OK
    }

    /** An unknown e-mail gets the same answer (the app says "if an account exists, we sent a code"). */
    private fun resetRequest(c: Call): JsonElement {
        val email = email(c)
        if (s.account(email) != null) sendMailCode(email, "reset", strict = true)
        else b.log("reset requested for unknown $email: nothing sent")
        return OK
    }

    private fun resetConfirm(c: Call): JsonElement {
        val a = s.account(c.str("email")) ?: throw HttpError(400, "Неверный код", "bad_code")
        val password = c.text("password")
        checkNewPassword(password)
        checkMailCode(a.email, "reset", c.str("code"))
        a.passwordHash = s.hashPassword(password)
        s.revokeAll(a)
        a.verified = true
        c.hwid?.let { a.verifiedHwids += it }
        b.log("password of ${a.email} reset, other sessions revoked")
        return signIn(a, c)
    }

    /** A token for [a], a login record, and a device seat when one is free. */
    private fun signIn(a: Account, c: Call): JsonElement {
        val token = s.newToken(a)
        a.logins.add(0, Login(Instant.now().epochSecond, c.model, c.osLabel, maskIp(c.ip)))
        while (a.logins.size > 50) a.logins.removeAt(a.logins.size - 1)
        seat(a, c)
        b.log("sign-in ${a.email} from ${c.hwid ?: "an unknown device"}")
        return obj { put("token", token) }
    }

    // --- account ---

    private fun userJson(a: Account) = obj {
        put("id", a.id); put("email", a.email); put("name", a.name); put("avatar", null as String?)
        put("status", a.status()); put("subscriptionUntil", a.subscriptionUntil?.secs()?.toString())
        put("devicesUsed", a.devices.size); put("devicesLimit", a.devicesLimit)
        put("cdnUsedGb", a.cdnUsedGb); put("cdnLimitGb", a.cdnLimitGb); put("cdnBlocked", a.cdnLimitGb > 0 && a.cdnUsedGb >= a.cdnLimitGb)
        put("lifetimeTrafficGb", a.lifetimeTrafficGb); put("trafficUsedGb", a.trafficUsedGb); put("trafficLimitGb", a.trafficLimitGb)
        put("balance", round2(a.balance)); put("autoUpdateHours", cfg.refreshHours)
        put("telegramLinked", a.telegramId != null); put("telegramId", a.telegramId); put("botUsername", cfg.botUsername)
        put("referralInvited", invited(a)); put("referralEarned", round2(a.earnings.sumOf { it.amount })); put("referralCode", a.id.toString())
    }

    private fun setName(c: Call): JsonElement {
        val a = auth(c)
        val name = c.str("name")
        if (name.isEmpty() || name.length > 64) throw HttpError(422, "Имя — от 1 до 64 символов", "bad_name")
        a.name = name
        return OK
    }

    private fun logins(c: Call) = JsonArray(auth(c).logins.take(20).map {
        obj { put("ts", it.ts); put("device", it.device); put("os", it.os); put("ip_masked", it.ip) }
    })

    private fun changePassword(c: Call): JsonElement {
        val a = auth(c)
        if (!s.checkPassword(a, c.text("current"))) throw HttpError(400, "Текущий пароль указан неверно", "bad_password")
        val next = c.text("new")
        checkNewPassword(next)
        a.passwordHash = s.hashPassword(next)
        s.revokeAll(a)
        b.log("password of ${a.email} changed, all sessions revoked")
        return OK
    }

    // --- devices ---

    /** Seats the caller's device: true when it is known or a place was free (then it is added). */
    private fun seat(a: Account, c: Call): Boolean {
        val hwid = c.hwid ?: return true
        a.devices.firstOrNull { it.hwid == hwid }?.let { it.lastSeen = Instant.now(); it.model = c.model; it.osLabel = c.osLabel; return true }
        if (a.devices.size >= a.devicesLimit) return false
        a.devices += Device(hwid, c.model, c.osLabel, Instant.now())
        b.log("device $hwid (${c.model}) added to ${a.email}")
        return true
    }

    private fun needSeat(a: Account, c: Call) {
        if (!seat(a, c)) throw HttpError(403, "Все места для устройств заняты", "device_limit")
    }

    private fun devices(c: Call): JsonElement {
        val a = auth(c)
        return JsonArray(a.devices.map { d ->
            val at = d.connectedAt.atZone(ZoneId.systemDefault())
            obj {
                put("hwid", d.hwid); put("name", d.model); put("platform", "android"); put("os", "android")
                put("osLabel", d.osLabel); put("app", "AuraVPN"); put("connectedAt", at.toLocalDate().toString())
                put("time", at.format(DateTimeFormatter.ofPattern("HH:mm"))); put("current", d.hwid == c.hwid)
            }
        })
    }

    private fun deleteDevice(c: Call, hwid: String): JsonElement {
        val a = auth(c)
        if (!a.devices.removeIf { it.hwid == hwid }) throw HttpError(404, "Устройство не найдено", "device_not_found")
        b.log("device $hwid removed from ${a.email}")
        return OK
    }

    // --- servers and configs ---

    private fun bundle(c: Call): JsonElement {
        val a = auth(c)
        if (!cfg.bundleAvailable) throw HttpError(404, "Не найдено", "not_found")
        needSeat(a, c)
        return bundleJson(s.servers, a.status() == "ACTIVE", a.uuid)
    }

    private fun bundleJson(nodes: List<ServerNode>, active: Boolean, uuid: String) = obj {
        put("servers", JsonArray(nodes.map { it.json() }))
        putJsonObject("configs") { if (active) nodes.forEach { put(it.tag, xray(it, uuid)) } }
        put("active", active)
        put("refreshHours", cfg.refreshHours)
    }

    private fun vpnConfig(c: Call): JsonElement {
        val a = auth(c)
        val node = s.server(c.query["server"].orEmpty()) ?: throw HttpError(404, "Сервер не найден", "server_not_found")
        needSeat(a, c)
        when (a.status()) {
            "ACTIVE" -> Unit
            "LIMITED" -> throw HttpError(403, "Трафик пробного периода закончился — выберите подписку", "traffic_limit")
            else -> throw HttpError(403, "Подписка закончилась — продлите её, чтобы подключиться", "subscription_expired")
        }
        return obj { put("server", node.tag); put("config", xray(node, a.uuid)) }
    }

    private fun guest(c: Call): GuestLink = s.guestLinks[c.str("sub")] ?: throw HttpError(404, "Подписка не найдена", "sub_not_found")
    private fun guestNodes(g: GuestLink) = g.tags.mapNotNull { s.server(it) }

    private fun guestBundle(c: Call): JsonElement {
        val g = guest(c)
        if (!cfg.bundleAvailable) throw HttpError(404, "Не найдено", "not_found")
        return bundleJson(guestNodes(g), g.active, g.uuid)
    }

    private fun guestConfig(c: Call): JsonElement {
        val g = guest(c)
        val node = c.str("server").takeIf { it in g.tags }?.let { s.server(it) } ?: throw HttpError(404, "Сервер не найден", "server_not_found")
        if (!g.active) throw HttpError(403, "Подписка закончилась — продлите её в боте", "subscription_expired")
        return obj { put("server", node.tag); put("config", xray(node, g.uuid)) }
    }

    /** An xray-style config for one server; the app drops the socks inbound and adds its tun inbound. */
    private fun xray(n: ServerNode, uuid: String): JsonObject = obj {
        putJsonObject("log") { put("loglevel", "warning") }
        putJsonArray("inbounds") {
            addJsonObject {
                put("tag", "socks_in"); put("protocol", "socks"); put("listen", "127.0.0.1"); put("port", 10808)
                putJsonObject("settings") { put("auth", "noauth"); put("udp", true) }
            }
        }
        putJsonArray("outbounds") {
            addJsonObject {
                put("tag", "proxy"); put("protocol", "vless")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", n.address); put("port", n.port)
                            putJsonArray("users") { addJsonObject { put("id", uuid); put("encryption", "none"); put("flow", "") } }
                        }
                    }
                }
                putJsonObject("streamSettings") { put("network", "tcp"); put("security", "none") }
            }
            addJsonObject { put("tag", "direct"); put("protocol", "freedom") }
            addJsonObject { put("tag", "block"); put("protocol", "blackhole") }
        }
        putJsonObject("routing") {
            put("domainStrategy", "IPIfNonMatch")
            putJsonArray("rules") {
                addJsonObject { put("type", "field"); putJsonArray("ip") { add("geoip:private") }; put("outboundTag", "direct") }
                addJsonObject { put("type", "field"); putJsonArray("protocol") { add("bittorrent") }; put("outboundTag", "block") }
                addJsonObject { put("type", "field"); putJsonArray("inboundTag") { add("socks_in") }; put("outboundTag", "proxy") }
            }
        }
        putJsonObject("dns") { putJsonArray("servers") { add("1.1.1.1"); add("8.8.8.8") } }
    }

    // --- shop and payments ---

    private fun itemJson(a: Account, i: ShopItem) = obj {
        put("code", i.code); put("name", i.name); put("price", s.price(a, i)); put("basePrice", i.basePrice)
        put("days", i.days); put("devices", i.devices); put("gb", i.gb)
    }

    private fun pricing(c: Call): JsonElement {
        val a = auth(c)
        return obj {
            put("promoPercent", a.promo?.percent ?: 0); put("promoCode", a.promo?.code ?: ""); put("balance", round2(a.balance))
            put("plans", JsonArray(s.plans.map { itemJson(a, it) }))
            put("devices", JsonArray(s.deviceItems.map { itemJson(a, it) }))
            put("traffic", JsonArray(s.trafficItems.map { itemJson(a, it) }))
            put("trafficBlocked", s.trafficBlocked(a))
        }
    }

    /** The app sends "plan", "gift", "device", "cdn"; "devices"/"traffic" are taken too. */
    private fun kind(raw: String): String = when (raw) {
        "plan", "gift" -> raw
        "device", "devices" -> "device"
        "cdn", "traffic" -> "cdn"
        else -> throw HttpError(422, "Неизвестный вид покупки", "bad_kind")
    }

    private fun item(kind: String, code: String): ShopItem =
        (when (kind) { "device" -> s.deviceItems; "cdn" -> s.trafficItems; else -> s.plans }).firstOrNull { it.code == code }
            ?: throw HttpError(404, "Тариф не найден", "item_not_found")

    private fun purchase(c: Call): Triple<Account, String, ShopItem> {
        val a = auth(c)
        val kind = kind(c.str("kind"))
        val item = item(kind, c.str("code"))
        if (kind == "cdn") s.trafficBlocked(a).takeIf { it.isNotEmpty() }?.let { throw HttpError(403, it, "traffic_blocked") }
        return Triple(a, kind, item)
    }

    private fun createPayment(c: Call): JsonElement {
        val (a, kind, item) = purchase(c)
        val method = c.str("method").lowercase()
        if (method !in setOf("sbp", "card", "crypto")) throw HttpError(422, "Неизвестный способ оплаты", "bad_method")
        val p = Payment("pay_" + s.hex(8), a.id, kind, item.code, method, s.price(a, item), Instant.now())
        s.payments[p.id] = p
        b.log("payment ${p.id}: ${a.email} $kind ${item.code} ${p.amount} RUB via $method (billing stand-in: stays pending)")
        return obj { put("paymentId", p.id); put("payUrl", "${b.url}/pay/${p.id}"); put("amount", p.amount) }
    }

    private fun paymentStatus(c: Call, id: String): JsonElement {
        val a = auth(c)
        val p = s.payments[id]?.takeIf { it.accountId == a.id } ?: throw HttpError(404, "Платёж не найден", "payment_not_found")
        if (p.status == "paid") settle(p)
        return obj { put("status", p.status); put("kind", p.kind); p.giftCode?.let { put("giftCode", it) } }
    }

    /** Applies a paid payment once; the first paid plan of an invited user earns the inviter their percent. */
    private fun settle(p: Payment) {
        if (p.applied) return
        val a = s.byId(p.accountId) ?: return
        p.applied = true
        p.giftCode = s.fulfil(a, p.kind, item(p.kind, p.code))
        b.log("payment ${p.id} paid: ${p.kind} ${p.code} applied to ${a.email}" + (p.giftCode?.let { ", gift code $it" } ?: ""))
        val inviter = a.referrerId?.let { s.byId(it) }
        if (inviter != null && p.kind == "plan" && !a.referralRewarded) {
            a.referralRewarded = true
            s.addEarning(inviter, round2(p.amount * cfg.referralPercent / 100.0))
        }
    }

    private fun payWithBalance(c: Call): JsonElement {
        val (a, kind, item) = purchase(c)
        val price = s.price(a, item)
        if (a.balance + 1e-9 < price) throw HttpError(402, "Недостаточно средств на балансе", "insufficient_funds")
        a.balance = round2(a.balance - price)
        val gift = s.fulfil(a, kind, item)
        b.log("balance purchase: ${a.email} $kind ${item.code} $price RUB, balance ${a.balance}" + (gift?.let { ", gift code $it" } ?: ""))
        return obj { put("ok", true); put("amount", price); put("balance", a.balance); gift?.let { put("giftCode", it) } }
    }

    /** The page payUrl opens: billing is not part of this stand-in, so it only says the payment waits. */
    private fun payPage(id: String): Reply {
        val p = s.payments[id] ?: throw HttpError(404, "Платёж не найден", "payment_not_found")
        val html = "<!doctype html><meta charset=utf-8><title>Оплата</title><p>Платёж ${p.id}: ${p.amount} ₽, статус ${p.status}.</p>" +
            "<p>Это заглушка: настоящей оплаты здесь нет.</p>"
        return Reply(200, raw = html, type = "text/html; charset=utf-8")
    }

    // --- codes and gifts ---

    private fun activateCode(c: Call): JsonElement {
        val a = auth(c)
        val code = c.str("code").uppercase()
        if (code.isEmpty()) throw HttpError(422, "Введите код", "bad_code")
        if (BOT_CODE.matches(code)) throw HttpError(400, "Этот код активируется в Telegram-боте", "bot_code")
        s.promos[code]?.let { promo ->
            a.promo = promo
            return obj { put("type", "promo"); put("name", promo.name); put("discountPercent", promo.percent) }
        }
        val g = s.gifts[code] ?: throw HttpError(404, "Код не найден", "code_not_found")
        if (g.redeemedBy != null) throw HttpError(400, "Код уже использован", "code_used")
        g.redeemedBy = a.id
        s.extend(a, g.days.toLong())
        b.log("gift $code redeemed by ${a.email}: +${g.days} days")
        return obj { put("type", "gift"); put("name", g.name); put("days", g.days) }
    }

    private fun gifts(c: Call): JsonElement {
        val a = auth(c)
        return JsonArray(s.gifts.values.filter { it.buyerId == a.id }.sortedByDescending { it.createdAt }.map {
            obj { put("code", it.code); put("name", it.name); put("redeemed", it.redeemedBy != null) }
        })
    }

    // --- support ---

    private fun messageJson(m: Message) = obj {
        put("id", m.id); put("from", m.from); put("text", m.text); put("ts", m.ts); put("image", m.image)
    }

    private fun supportHistory(c: Call): JsonElement {
        val a = auth(c)
        a.support.forEach { it.read = true }
        return JsonArray(a.support.sortedBy { it.id }.map { messageJson(it) })
    }

    private fun supportSend(c: Call): JsonElement {
        val a = auth(c)
        val text = c.str("text")
        val image = c.str("image")
        if (text.isEmpty() && image.isEmpty()) throw HttpError(422, "Напишите сообщение или приложите скриншот", "empty_message")
        if (image.isNotEmpty() && !image.startsWith("data:image/")) throw HttpError(422, "Скриншот не распознан", "bad_image")
        val first = a.support.none { it.from == "me" }
        val m = Message(s.messageId(), "me", text.take(4000), Instant.now().epochSecond, image)
        a.support += m
        b.log("support message #${m.id} from ${a.email}" + if (image.isNotEmpty()) " with an image" else "")
        if (first) {
            a.support += Message(s.messageId(), "support", "Здравствуйте! Мы получили ваше сообщение и ответим здесь в ближайшее время.", Instant.now().epochSecond, "")
        }
        return messageJson(m)
    }

    // --- referrals ---

    private fun invited(a: Account) = s.accounts.values.count { it.referrerId == a.id }

    private fun referrals(c: Call): JsonElement {
        val a = auth(c)
        return obj {
            put("invited", invited(a)); put("earned", round2(a.earnings.sumOf { it.amount })); put("balance", round2(a.balance))
            put("available", round2(a.available(cfg.matureDays))); put("maturing", round2(a.maturing(cfg.matureDays)))
            put("min", cfg.withdrawMin); put("matureDays", cfg.matureDays); put("percent", cfg.referralPercent)
            put("link", "https://t.me/${cfg.botUsername}?start=ref${a.id}"); put("code", a.id.toString())
            put("earnings", JsonArray(a.earnings.sortedByDescending { it.ts }.map { obj { put("amount", it.amount); put("ts", it.ts) } }))
            put("payouts", JsonArray(a.payouts.map { obj { put("amount", it.amount); put("status", it.status); put("ts", it.ts); put("comment", "") } }))
        }
    }

    private fun withdraw(c: Call): JsonElement {
        val a = auth(c)
        val amount = c.number("amount") ?: throw HttpError(422, "Укажите сумму", "bad_amount")
        val details = c.str("details")
        val available = a.available(cfg.matureDays)
        if (amount < cfg.withdrawMin) throw HttpError(400, "Минимальная сумма вывода — ${rub(cfg.withdrawMin.toDouble())}", "below_min")
        if (amount > available + 1e-9) throw HttpError(400, "Можно вывести не больше ${rub(available)}", "insufficient_funds")
        if (details.length < 5) throw HttpError(422, "Укажите реквизиты", "bad_details")
        a.payouts.add(0, Payout(amount, details, Instant.now().epochSecond))
        a.balance = round2(a.balance - amount)
        b.log("withdrawal of $amount RUB requested by ${a.email}")
        return obj { put("ok", true); put("status", "pending") }
    }

    // --- Telegram bot link ---

    private fun tgId(c: Call): Long = c.long("tg_id")?.takeIf { it > 0 } ?: throw HttpError(422, "Введите Telegram ID — это только цифры", "bad_tg_id")

    private fun checkTelegramFree(a: Account, tg: Long) {
        if (a.telegramId != null) throw HttpError(409, "Telegram уже привязан к этому аккаунту", "already_linked")
        if (s.accounts.values.any { it.telegramId == tg }) throw HttpError(409, "Этот Telegram уже привязан к другому аккаунту", "telegram_taken")
    }

    private fun telegramRequest(c: Call): JsonElement {
        val a = auth(c)
        val tg = tgId(c)
        checkTelegramFree(a, tg)
        val wait = s.telegramCodes[tg]?.let { cfg.codeCooldownSec - Duration.between(it.sentAt, Instant.now()).seconds } ?: 0
        if (wait > 0) throw HttpError(429, "Новый код можно запросить через $wait с", "cooldown")
        val code = s.code6()
        s.telegramCodes[tg] = Pending(code, Instant.now(), a.id)
        b.log("telegram $tg: link code $code (for ${a.email})")
        return OK
    }

    /** Links the account and merges the bot subscription: the later end date, more devices, bypass traffic added. */
    private fun telegramVerify(c: Call): JsonElement {
        val a = auth(c)
        val tg = tgId(c)
        val p = s.telegramCodes[tg]
        if (p == null || p.accountId != a.id || p.code != c.str("code")) throw HttpError(400, "Неверный код", "bad_code")
        if (Duration.between(p.sentAt, Instant.now()).seconds > cfg.codeTtlSec) throw HttpError(400, "Код устарел — запросите новый", "code_expired")
        checkTelegramFree(a, tg)
        s.telegramCodes.remove(tg)
        val now = Instant.now().secs()
        val bot = s.botSubscriptions[tg] ?: BotSubscription(now.plus(Duration.ofDays(cfg.botDefaultDays)), cfg.botDefaultDevices)
        a.telegramId = tg
        if (bot.until.isAfter(now)) {
            a.subscriptionUntil = a.subscriptionUntil?.let { maxOf(it, bot.until) } ?: bot.until
            s.endTrial(a)
        }
        a.devicesLimit = maxOf(a.devicesLimit, bot.devices)
        a.cdnLimitGb += bot.cdnGb
        b.log("telegram $tg linked to ${a.email}, subscription until ${a.subscriptionUntil}")
        return obj {
            put("ok", true); put("linked", true); put("telegramId", tg); put("status", a.status())
            put("subscriptionUntil", a.subscriptionUntil?.secs()?.toString()); put("devicesLimit", a.devicesLimit); put("cdnLimitGb", a.cdnLimitGb)
        }
    }

    // --- app ---

    private fun release(c: Call): JsonElement {
        if ((c.query["platform"] ?: "android") != "android") throw HttpError(404, "Нет версии для этой платформы", "not_found")
        return obj {
            put("version", cfg.version); put("url", cfg.url); put("critical", cfg.critical)
            putJsonArray("notes") { cfg.notes.forEach { add(it) } }
        }
    }

    private companion object {
        val OK = buildJsonObject { put("ok", true) }
        val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$")
        val BOT_CODE = Regex("^AURA-[0-9A-F]{8}$")

        inline fun obj(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit): JsonObject = buildJsonObject(block)
        fun round2(v: Double) = Math.round(v * 100) / 100.0
        fun rub(v: Double) = if (v % 1.0 == 0.0) "${v.toLong()} ₽" else "%.2f ₽".format(java.util.Locale.ROOT, v)
        fun maskIp(ip: String): String = when {
            ip.contains('.') -> ip.split('.').take(2).joinToString(".") + ".*.*"
            ip.contains(':') -> ip.split(':').take(2).joinToString(":") + ":*"
            else -> ""
        }
    }
}
