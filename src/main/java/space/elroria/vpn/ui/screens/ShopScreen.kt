/*
 * Renders a three-tab shop: the catalog is loaded through loadPricing into shared state, the
 * active tab picks one of its lists, and each item card opens a single purchase dialog. A card
 * sets `buying` to a pair of kind and item, and each payment option in that dialog clears `buying`
 * before running its action through `run`. catalogState and failed are passed as MutableState
 * holders, so loadPricing and purchaseWithBalance work on the same state the screen reads. A
 * waiting dialog is driven by the parent's waiting flag, and a gift dialog shows a code taken from
 * the parent's giftCode or from a balance purchase.
 */
package space.elroria.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.CurrencyBitcoin
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Pricing
import space.elroria.vpn.api.ShopItem
import space.elroria.vpn.ui.Tone
import space.elroria.vpn.ui.AuraDialog
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.ChoiceRow
import space.elroria.vpn.ui.EmptyState
import space.elroria.vpn.ui.PrimaryButton
import space.elroria.vpn.ui.SecondaryButton
import space.elroria.vpn.ui.money
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.ease
import space.elroria.vpn.ui.theme.field
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.panel
import space.elroria.vpn.ui.theme.selected
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted

// Вкладки магазина: подписки, устройства, обход.
private val SHOP_TABS = listOf(
    Icons.Outlined.Shield to "Подписки",
    Icons.Outlined.Devices to "Устройства",
    Icons.Outlined.Language to "Обход"
)

// Каталог цен по вкладкам. Покупка — через диалог выбора способа оплаты:
// платёжная страница, криптовалюта или баланс.
@Composable
fun ShopScreen(
    waiting: Boolean,
    giftCode: String?,
    onPaymentStarted: (String) -> Unit,
    onHideWaiting: () -> Unit,
    onGiftShown: () -> Unit,
    onPurchased: () -> Unit,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // ctx is used both to start card and crypto payments and to look up the clipboard service.
    val ctx = LocalContext.current
    // This scope is used only to launch the clipboard copy from the gift dialog.
    val scope = rememberCoroutineScope()
    // null — каталог ещё не загружен или сервер не ответил (тогда catalogFailed).
    val catalogState = remember { mutableStateOf<Pricing?>(null) }
    // catalog is a delegate over catalogState, so the holder itself can go to loadPricing and
    // purchaseWithBalance while composition reads the plain value.
    var catalog by catalogState
    // The tab index follows SHOP_TABS order: 0 is subscriptions, 1 is devices and 2 is bypass; it
    // starts on subscriptions.
    var tab by remember { mutableIntStateOf(0) }
    // A non-null pair opens the purchase dialog and null hides it; kind is "plan", "device", "cdn"
    // or "gift".
    var buying by remember { mutableStateOf<Pair<String, ShopItem>?>(null) }
    // Код подарка, купленного с баланса.
    val balanceGift = remember { mutableStateOf<String?>(null) }
    var balanceGiftCode by balanceGift
    // The parent's giftCode wins over the balance gift, so when both are set the parent's code is
    // shown first.
    val giftToShow = giftCode ?: balanceGiftCode
    // Every payment start and the balance purchase go through run, which is built with onMessage.
    val run = rememberRunner(onMessage)
    val failed = remember { mutableStateOf(false) }
    // catalogFailed only matters while data is null, where it chooses the retry state over the
    // loading spinner.
    var catalogFailed by failed
    // load passes the state holders, not their values, so the loader can update what this screen
    // reads.
    fun load() = loadPricing(run, catalogState, failed)
    // Пока ждём оплату, уже загруженный каталог не перезапрашиваем.
    LaunchedEffect(waiting) {
        // The effect restarts whenever waiting changes: false always loads (first show, or after a
        // wait ends); true loads only if nothing has been loaded yet.
        if (!waiting || catalog == null) load()
    }
    val data = catalog
    // Tab 0 maps to plans, 1 to devices and any other index to traffic; a null catalog or list
    // becomes empty, so no rows are drawn.
    val items = when (tab) { 0 -> data?.plans; 1 -> data?.devices; else -> data?.traffic }.orEmpty()

    // The tab bar and the balance row stay fixed, and the weighted scrolling list below takes the
    // remaining height.
    Column(modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(panel)
                .border(BorderStroke(1.dp, line), RoundedCornerShape(14.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Clicking a tab only changes tab; items and kind are derived from it again on
            // recomposition.
            SHOP_TABS.forEachIndexed { index, (icon, title) ->
                ShopTab(icon, title, tab == index) { tab = index }
            }
        }

        Spacer(Modifier.height(12.dp))

        // Баланс и применённый промокод — над прокручиваемым списком.
        if (data != null) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the balance text fill the row and pushes the promo label to the
                // right edge.
                Text(
                    "Баланс: ${money(data.balance)}",
                    color = textMuted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // The promo label appears only for a positive percent; for example, percent 15
                // shows the code followed by "−15%".
                if (data.promoPercent > 0) {
                    Text(
                        "Промокод ${data.promoCode} · −${data.promoPercent}%",
                        color = good, fontSize = 13.sp, fontWeight = FontWeight.Medium
                    )
                }
            }
        }

        // The weight gives verticalScroll a bounded height inside the outer Column.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Обход отключён сервером — вместо списка показываем присланную причину.
            val bypassBlocked = tab == 2 && data?.trafficBlocked.orEmpty().isNotEmpty()
            // Failure is checked before plain null, so a failed load shows a retry button instead
            // of an endless spinner; with data present and bypass not blocked, no branch matches.
            when {
                // The retry action calls the same load as the effect, so it uses the same state
                // holders.
                data == null && catalogFailed -> EmptyState(
                    "Магазин сейчас недоступен",
                    detail = "Сервер AuraVPN не отвечает. VPN при этом работает — попробуйте открыть магазин чуть позже.",
                    icon = Icons.Outlined.CloudOff,
                    action = "Повторить",
                    onAction = { load() }
                )
                data == null -> EmptyState("Загружаем цены…", busy = true)
                bypassBlocked -> Banner(
                    data?.trafficBlocked.orEmpty(),
                    icon = Icons.Outlined.Info, tone = Tone.Neutral
                )
            }
            // bypassBlocked is false when trafficBlocked is null or empty, because orEmpty turns
            // null into an empty string.
            if (!bypassBlocked) {
                // kind follows the same tab mapping as items. When the gift button is pressed,
                // "gift" replaces kind, which only the plan tab allows.
                items.forEach { item ->
                    val kind = when (tab) { 0 -> "plan"; 1 -> "device"; else -> "cdn" }
                    // Подарить можно только подписку.
                    ShopRow(item, kind == "plan", onBuy = { gift -> buying = (if (gift) "gift" else kind) to item })
                }
            }
        }
    }

    // Диалог покупки — единый на все вкладки, открывается кнопкой карточки.
    val chosen = buying
    if (chosen != null) {
        // kind decides the dialog title and icon and is passed on to every payment action.
        val (kind, item) = chosen
        // Without a catalog the balance counts as 0.0, so the balance option is disabled for any
        // positive price.
        val balance = catalog?.balance ?: 0.0
        // Each option sets buying to null first, which closes this dialog before the payment
        // action runs.
        AuraDialog(
            onDismiss = { buying = null },
            title = if (kind == "gift") "Подарок: ${item.name}" else item.name,
            text = "К оплате: ${item.price} ₽. Выберите способ оплаты.",
            icon = if (kind == "gift") Icons.Outlined.CardGiftcard else Icons.Outlined.ShoppingCart
        ) {
            // The card/SBP route gets kind, item, the onPaymentStarted callback and the context.
            ChoiceRow(
                Icons.Outlined.CreditCard,
                "СБП или банковская карта",
                onClick = { buying = null; run { startSbpPayment(kind, item, onPaymentStarted, ctx) } },
                subtitle = "Откроется страница оплаты"
            )
            // The crypto route gets the same arguments as the card route.
            ChoiceRow(
                Icons.Outlined.CurrencyBitcoin,
                "Криптовалюта",
                onClick = { buying = null; run { startCryptoPayment(kind, item, onPaymentStarted, ctx) } },
                subtitle = "USDT, TON, BTC и другие"
            )
            // Example: with balance 300.0 and price 299 the option is enabled; with balance 100.0
            // it is disabled and the subtitle says the funds are short.
            val enough = balance >= item.price
            ChoiceRow(
                Icons.Outlined.AccountBalanceWallet,
                "С баланса",
                onClick = {
                    buying = null
                    run {
                        // A gift code in the answer is stored in balanceGift, which opens the gift
                        // dialog; the pricing reloads whenever the purchase returns normally, so
                        // the shown balance is refreshed.
                        purchaseWithBalance(kind, item, onMessage, onPurchased, balanceGift, run, catalogState, failed)
                    }
                },
                subtitle = if (enough) "На балансе ${money(balance)}" else "Не хватает: на балансе ${money(balance)}",
                enabled = enough
            )
        }
    }

    // Окно ожидания оплаты.
    if (waiting) {
        // Visibility follows the parent's waiting flag only; dismissing calls onHideWaiting, and
        // the content slot is empty.
        AuraDialog(
            onDismiss = onHideWaiting,
            title = "Ожидаем оплату",
            text = "Оплатите на открывшейся странице. Подписка обновится сама — окно можно закрыть, проверка продолжится.",
            dismiss = "Закрыть"
        ) {}
    }

    // Готовый код подарка — отдельным окном с копированием.
    if (giftToShow != null) {
        // Both sources must be cleared, because giftToShow falls back from the parent's code to
        // the local one.
        val closeGift = { balanceGiftCode = null; onGiftShown() }
        // Dismissing and confirming both end in closeGift, so the dialog closes either way.
        AuraDialog(
            onDismiss = closeGift,
            title = "Подарок готов",
            text = "Отправьте этот код получателю — он активирует его в разделе «Промокод или подарок».",
            icon = Icons.Outlined.CardGiftcard,
            tone = Tone.Good,
            confirm = "Скопировать код",
            onConfirm = {
                scope.launch {
                    // The copy is launched in scope and closeGift runs right after the launch;
                    // giftToShow was captured, so the code shown is the one copied.
                    val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip carries the plain-text label "code".
                    clipboard.setPrimaryClip(ClipData.newPlainText("code", giftToShow))
                    onMessage("Код скопирован")
                }
                closeGift()
            },
            dismiss = "Закрыть"
        ) {
            // The code is shown centered in a bordered field, set apart from the dialog text.
            Text(
                giftToShow,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(field)
                    .border(BorderStroke(1.dp, line), RoundedCornerShape(12.dp))
                    .padding(vertical = 14.dp)
            )
        }
    }
}

// Вкладка переключателя категорий; активная подсвечивается анимацией цвета.
@Composable
private fun RowScope.ShopTab(icon: ImageVector, title: String, active: Boolean, onClick: () -> Unit) {
    // Passing this source with indication = null removes the ripple when a tab is pressed.
    val source = remember { MutableInteractionSource() }
    // Background and text colors animate over 220 ms with the theme easing whenever active flips.
    val bg by animateColorAsState(if (active) selected else Color.Transparent, tween(220, easing = ease), label = "tabBg")
    val fg by animateColorAsState(if (active) textMain else textMuted, tween(220, easing = ease), label = "tabFg")
    Row(
        Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon tint jumps to accentSoft at once when active; only inactive tabs use the
        // animated fg.
        Icon(icon, null, Modifier.size(18.dp), tint = if (active) accentSoft else fg)
        Spacer(Modifier.width(6.dp))
        // maxLines = 1 keeps every tab on a single line so the three weighted tabs stay the same
        // height.
        Text(title, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

// Карточка тарифа: название, под ним характеристики через · (без пустых),
// справа цена (при скидке — со старой зачёркнутой). Кнопки — «Купить» и,
// если подарок возможен, «В подарок».
@Composable
private fun ShopRow(item: ShopItem, canGift: Boolean, onBuy: (gift: Boolean) -> Unit) {
    // The card has two rows: name, details and price on top, then the action buttons.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(BorderStroke(1.dp, line), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // Only positive values are listed: days 30, devices 3 and gb 0 give "30 дней · 3
                // устройств"; if all three are zero, the line is skipped.
                val meta = buildList {
                    if (item.days > 0) add("${item.days} дней")
                    if (item.devices > 0) add("${item.devices} устройств")
                    if (item.gb > 0) add("${item.gb} ГБ")
                }.joinToString(" · ")
                if (meta.isNotEmpty()) {
                    Text(meta, color = textMuted, fontSize = 12.5.sp, modifier = Modifier.padding(top = 3.dp))
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The old price is crossed out only when basePrice differs from price, for example
                // 300 above 255.
                if (item.basePrice != item.price) {
                    Text("${item.basePrice} ₽", color = textMuted, fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough)
                }
                Text("${item.price} ₽", fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // "Купить" is always shown; "В подарок" appears only when canGift is true, which
        // ShopScreen sets for the plan tab.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // onBuy(false) makes ShopScreen store the tab's own kind with this item.
            PrimaryButton("Купить", { onBuy(false) }, modifier = Modifier.weight(1f))
            if (canGift) {
                // onBuy(true) makes ShopScreen store "gift" as the kind instead.
                SecondaryButton("В подарок", { onBuy(true) }, icon = Icons.Outlined.CardGiftcard)
            }
        }
    }
}
