/*
 * Renders the referral program screen: it loads the user's referral figures, shows them, offers
 * copy and share of the invite link, and opens a withdrawal dialog. ReferralScreen keeps the
 * loaded Referrals in state r, and every figure falls back to a fixed default while r is null. The
 * withdraw button checks available against min before setting showWithdraw, which shows
 * WithdrawDialog. The dialog validates the amount and details, then submits through Api.withdraw.
 * On success, onDone closes the dialog and calls load again so the figures refresh. Both network
 * calls go through runners from rememberRunner, which report through onMessage.
 */
package space.elroria.vpn.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Share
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
import space.elroria.vpn.api.Referrals
import space.elroria.vpn.ui.AuraCard
import space.elroria.vpn.ui.AuraDialog
import space.elroria.vpn.ui.SecondaryButton
import space.elroria.vpn.ui.SectionTitle
import space.elroria.vpn.ui.StatCard
import space.elroria.vpn.ui.WideButton
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.money
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.field
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.textMuted

@Composable
fun ReferralScreen(onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Null until the first load finishes. Every read below uses a safe call or an early return
    // because of this.
    var r by remember { mutableStateOf<Referrals?>(null) }
    var showWithdraw by remember { mutableStateOf(false) }
    val run = rememberRunner(onMessage)

    // Shared by the first-launch effect and by the dialog's onDone. Each call replaces r with a
    // fresh Api.referrals() result inside the runner.
    fun load() = run {
        r = Api.referrals()
    }
    // The Unit key means the effect starts once when the screen enters composition and is not
    // relaunched on recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The 30 is only a placeholder shown before data arrives. Once r loads, the server's
        // percent replaces it.
        SectionTitle("Приводите друзей — получайте ${r?.percent ?: 30}%")
        Text(
            "Друг переходит по вашей ссылке и оформляет первую подписку за реальные деньги — ${r?.percent ?: 30}% от суммы приходят вам на баланс.",
            color = textMuted, fontSize = 13.sp, lineHeight = 18.sp
        )

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard("Приглашено", "${r?.invited ?: 0}", modifier = Modifier.weight(1f))
            StatCard("Заработано", money(r?.earned ?: 0.0), modifier = Modifier.weight(1f))
        }
        // The caption depends on maturing money. For example, maturing = 250 shows the maturing
        // text with matureDays, which defaults to 7 before load. Maturing = 0 or no data shows the
        // minimum, which defaults to 1000.
        StatCard(
            "Доступно к выводу", money(r?.available ?: 0.0),
            caption = if ((r?.maturing ?: 0.0) > 0.0) "Ещё ${money(r?.maturing ?: 0.0)} созревает — вывод через ${r?.matureDays ?: 7} дн. после начисления" else "Вывод от ${r?.min ?: 1000} ₽",
            modifier = Modifier.fillMaxWidth()
        )

        val link = r?.link
        // Hides the whole link card while r is null, and also when the server sends no link or an
        // empty one.
        if (!link.isNullOrEmpty()) {
            AuraCard {
                Text("Ваша ссылка", color = textMuted, fontSize = 13.sp)
                Text(
                    link, fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(field)
                        .border(BorderStroke(1.dp, line), RoundedCornerShape(10.dp))
                        .padding(12.dp)
                )
                val refCode = r?.code ?: ""
                // The code line appears only when a non-empty code exists. The share text below
                // repeats the same rule.
                if (refCode.isNotEmpty()) {
                    Text(
                        "Код приглашения: $refCode — друг вводит его при регистрации в приложении",
                        color = textMuted, fontSize = 12.sp, lineHeight = 16.sp
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    SecondaryButton("Копировать", {
                        val cm = ctx.getSystemService(ClipboardManager::class.java)
                        // If the clipboard service is unavailable, the safe call skips setting the
                        // clip.
                        cm?.setPrimaryClip(ClipData.newPlainText("AuraVPN", link))
                        onMessage("Ссылка скопирована")
                    }, Modifier.weight(1f), icon = Icons.Outlined.ContentCopy)
                    SecondaryButton("Поделиться", {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // Reads r when the button is clicked, not when the card was composed,
                            // so it uses the latest loaded code.
                            val refCode = r?.code ?: ""
                            putExtra(Intent.EXTRA_TEXT, "Пользуюсь AuraVPN, попробуй: $link" + if (refCode.isNotEmpty()) "\nПри регистрации в приложении укажи код приглашения: $refCode" else "")
                        }
                        // The chooser makes the system ask which app should receive the text on
                        // every share.
                        ctx.startActivity(Intent.createChooser(send, "Поделиться"))
                    }, Modifier.weight(1f), icon = Icons.Outlined.Share)
                }
            }
        }

        // Tapping before the first load does nothing, because the handler returns when r is null.
        WideButton("Вывести деньги", onClick = {
            val data = r ?: return@WideButton
            when {
                // Separates maturing money from a low balance. With min 1000, available 400 and
                // balance 1200, the total is enough but not yet released, so the maturing message
                // shows. With balance 600, the minimum message shows instead.
                data.available < data.min -> onMessage(
                    if (data.balance >= data.min) "Часть баланса ещё созревает — вывод через ${data.matureDays} дн. после начисления"
                    else "Вывод доступен от ${data.min} ₽"
                )
                else -> showWithdraw = true
            }
        })

        val earnings = r?.earnings
        if (!earnings.isNullOrEmpty()) {
            SectionTitle("Начисления")
            earnings.forEach { e ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(card)
                        .border(BorderStroke(1.dp, line), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Друг оформил подписку", Modifier.weight(1f), fontSize = 13.sp)
                    Text("+${money(e.amount)}", color = good, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        val payouts = r?.payouts
        if (!payouts.isNullOrEmpty()) {
            SectionTitle("Выплаты")
            payouts.forEach { p ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(card)
                        .border(BorderStroke(1.dp, line), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only "pending" and "paid" have their own labels. Every other status string,
                    // including unexpected ones, is labelled as rejected.
                    val st = when (p.status) {
                        "pending" -> "на проверке"; "paid" -> "выплачено"; else -> "отклонено"
                    }
                    Text(st, Modifier.weight(1f), color = textMuted, fontSize = 13.sp)
                    Text(money(p.amount), fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // A local copy is needed because r is a delegated var, and Kotlin cannot smart-cast it to
    // non-null in the if below.
    val ref = r
    if (showWithdraw && ref != null) {
        WithdrawDialog(
            referrals = ref,
            onDismiss = { showWithdraw = false },
            onDone = { showWithdraw = false; load() },
            onMessage = onMessage
        )
    }
}

@Composable
private fun WithdrawDialog(referrals: Referrals, onDismiss: () -> Unit, onDone: () -> Unit, onMessage: (String) -> Unit) {
    // The field starts at the whole-rouble part of available. For example, 1234.56 becomes "1234",
    // which never exceeds the available amount.
    var amount by remember { mutableStateOf(referrals.available.toInt().toString()) }
    var details by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The runner's message callback also clears busy, so any message it reports unlocks the
    // dialog.
    val run = rememberRunner({ busy = false; onMessage(it) })

    AuraDialog(
        onDismiss = onDismiss,
        title = "Вывод средств",
        text = "Доступно: ${money(referrals.available)}. Минимум — ${referrals.min} ₽.",
        icon = Icons.Outlined.AccountBalanceWallet,
        confirm = "Отправить заявку",
        onConfirm = {
            val value = amount.toDoubleOrNull() ?: 0.0
            when {
                // Blank input parses to 0.0, so it fails this minimum check instead of throwing.
                value < referrals.min -> onMessage("Минимум ${referrals.min} ₽")
                // Compares against the same snapshot passed in when the dialog opened. It is not
                // re-read while the dialog is shown.
                value > referrals.available -> onMessage("Можно вывести не больше ${money(referrals.available)}")
                // Requires at least 5 non-blank characters. The same trimmed value is what gets
                // sent.
                details.trim().length < 5 -> onMessage("Укажите реквизиты")
                else -> {
                    // Set before the request starts, and passed to AuraDialog through its busy
                    // parameter.
                    busy = true
                    run {
                        Api.withdraw(value, details.trim())
                        // Success order matters: busy is cleared and the message shown first, then
                        // onDone closes the dialog and reloads the screen.
                        busy = false; onMessage("Заявка отправлена"); onDone()
                    }
                }
            }
        },
        busy = busy
    ) {
        val fieldColors = auraFieldColors()
        val fieldShape = RoundedCornerShape(12.dp)
        // Input is reduced to digits and capped at 7 characters, so the largest amount is 9999999
        // and no decimals can be entered.
        OutlinedTextField(
            amount, { amount = it.filter(Char::isDigit).take(7) }, Modifier.fillMaxWidth(),
            label = { Text("Сумма, ₽") }, singleLine = true, shape = fieldShape, colors = fieldColors
        )
        // Details are capped at 120 characters as typed. Trimming happens only at submit time.
        OutlinedTextField(
            details, { details = it.take(120) }, Modifier.fillMaxWidth(),
            label = { Text("Номер карты или СБП-телефон") }, singleLine = true,
            shape = fieldShape, colors = fieldColors
        )
    }
}
