/*
 * A Compose screen where the user types a code to activate, and which lists the user's gifts
 * fetched from Api. Its state (field text, busy flag, gift list) lives in remembered values, and
 * all server calls go through one runner whose error handler clears busy and reports the error
 * through onMessage. Activation checks the input, sends the trimmed code, and reports the result.
 * It then refreshes the user for gifts and always reloads the gift list. Each gift row shows
 * whether it is redeemed, and only unredeemed gifts offer copying their code to the clipboard.
 */
package space.elroria.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Gift
import space.elroria.vpn.ui.PrimaryButton
import space.elroria.vpn.ui.SectionTitle
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.textMuted

@Composable
fun CodesScreen(onRefreshUser: () -> Unit, onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    var code by remember { mutableStateOf("") }
    // Drives the button's busy state. It is set before the request and cleared either after a
    // response or in the runner's onError, so a failed request does not leave the button stuck
    // busy.
    var busy by remember { mutableStateOf(false) }
    var gifts by remember { mutableStateOf<List<Gift>>(emptyList()) }
    val ctx = LocalContext.current
    // A single runner serves both loading gifts and activation, so either failure resets busy and
    // surfaces the error text.
    val run = rememberRunner(onError = { busy = false; onMessage(it) })

    // gifts is assigned only when Api.gifts() returns, so a failed load keeps whatever list was
    // already shown.
    fun loadGifts() = run { gifts = Api.gifts() }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadGifts() }

    // Blank input such as "   " is rejected locally with a message, and no request is made.
    val doActivate: () -> Unit = {
        if (code.isBlank()) onMessage("Введите код")
        else { busy = true; run {
            // The code is trimmed before sending, so " ABC " goes out as "ABC". The field is
            // cleared and busy reset only after the call returns.
            val res = Api.activateCode(code.trim()); busy = false; code = ""
            // A "gift" result changes the user's subscription, so the user is refreshed. Any other
            // type is reported as a promo code using discountPercent.
            if (res.type == "gift") { onMessage("Подарок активирован: ${res.name}"); onRefreshUser() }
            else onMessage("Промокод активирован — скидка ${res.discountPercent}%")
            // The list is reloaded after either kind of code so a newly redeemed gift shows its
            // new state.
            loadGifts()
        } }
    }

    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionTitle("Промокод или подарок")
        Text(
            "Введите код — приложение само поймёт, что это. Промокод даст скидку в магазине, подарочный код сразу начислит подписку.",
            color = textMuted, fontSize = 13.sp, lineHeight = 18.sp,
        )
        OutlinedTextField(code, { code = it }, Modifier.fillMaxWidth(),
            label = { Text("Код") },
            singleLine = true, shape = RoundedCornerShape(12.dp), colors = auraFieldColors())
        PrimaryButton("Активировать", onClick = doActivate, Modifier.fillMaxWidth(), busy = busy)
        Text(
            "Коды вида AURA-1A2B3C4D активируются в Telegram-боте, а не здесь.",
            color = textMuted, fontSize = 12.sp,
        )

        // The whole section is hidden while the list is empty, including before the first load
        // finishes.
        if (gifts.isNotEmpty()) {
            SectionTitle("Купленные подарки")
            gifts.forEach { g ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(card)
                        .border(1.dp, line, RoundedCornerShape(14.dp))
                        .padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Redeemed gifts use the good colour and others use accent, each at 13% alpha
                    // as the badge background.
                    Box(
                        Modifier.size(38.dp).clip(RoundedCornerShape(11.dp))
                            .background((if (g.redeemed) good else accent).copy(alpha = 0.13f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (g.redeemed) Icons.Outlined.TaskAlt else Icons.Outlined.CardGiftcard,
                            null, Modifier.size(20.dp),
                            tint = if (g.redeemed) good else accentSoft,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // The weight takes the remaining width, keeping the copy button pinned at the
                    // row's end.
                    Column(Modifier.weight(1f)) {
                        Text(g.name, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(if (g.redeemed) "Активирован · ${g.code}" else g.code,
                            color = textMuted, fontSize = 12.5.sp)
                    }
                    // getSystemService can return null. The safe call then skips copying, yet the
                    // copied message is still shown.
                    if (!g.redeemed) {
                        IconButton(onClick = {
                            ctx.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("AuraVPN", g.code))
                            onMessage("Код скопирован")
                        }) { Icon(Icons.Outlined.ContentCopy, "Копировать", tint = textMuted) }
                    }
                }
            }
        }
    }
}
