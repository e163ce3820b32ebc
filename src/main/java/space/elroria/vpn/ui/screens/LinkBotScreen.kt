/*
 * Runs a two-step flow that moves a Telegram bot subscription into the app. First the user enters
 * a numeric Telegram ID and asks the server to send a code. Then the user enters the six-digit
 * code to finish the transfer. All progress lives in remembered Compose state: sent picks which
 * step is drawn, busy disables the buttons while a request runs, and cooldown counts down the wait
 * before a resend. Every network call goes through the runner, whose error callback clears busy
 * and reports the message. A user who is already linked sees only a confirmation banner.
 */
package space.elroria.vpn.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.User
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.SecondaryButton
import space.elroria.vpn.ui.SectionTitle
import space.elroria.vpn.ui.Tone
import space.elroria.vpn.ui.WideButton
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.textMuted

/**
 * Перенос подписки из Telegram-бота в приложение. Флоу:
 *   1. ввод Telegram ID → бот присылает 6-значный код в чат;
 *   2. ввод кода → сервер переносит подписку.
 * Если Telegram уже привязан — экран показывает это без формы. После успешного
 * переноса вызываем [onLinked] и [onDone].
 */
@Composable
fun LinkBotScreen(
    user: User?,
    onLinked: () -> Unit,
    onDone: () -> Unit,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The ID is kept after step 1 because both the verify call and the resend call in step 2
    // convert it again with toLong().
    var tgId by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // This becomes true only after linkRequest returns normally in step 1, and goes back to false
    // only through "Change ID".
    var sent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Seconds left before "send again" is enabled again; zero means a resend is allowed.
    var cooldown by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Неожиданный сбой → busy в false, иначе кнопка встанет «навсегда».
    val runner = rememberRunner { msg ->
        busy = false; onMessage(msg)
    }

    // Тикающий таймер кулдауна кнопки «отправить код».
    LaunchedEffect(cooldown) {
        // The effect is keyed on cooldown, so each decrement restarts it. Setting 60 gives sixty
        // one-second ticks down to 0, where this guard ends the chain. If the value changes during
        // the delay, the pending tick is cancelled and a new one starts.
        if (cooldown > 0) {
            delay(1000)
            cooldown--
        }
    }

    // Telegram уже подключён — переносить нечего.
    if (user?.telegramLinked == true) {
        // For a linked user only a banner is shown, and an ID of null is shown as empty text.
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Banner(
                text = "Срок, устройства и обход белых списков общие с ботом (ID ${user.telegramId ?: ""}). Переносить повторно не нужно.",
                detail = "Подписка из бота подключена",
                icon = Icons.Outlined.TaskAlt,
                tone = Tone.Good
            )
        }
        // Returning here skips the whole form, so the state above is remembered but unused for a
        // linked user.
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        SectionTitle("Перенос подписки из бота")
        Text(
            text = "Если вы уже пользуетесь Telegram-ботом, подписку можно объединить с приложением: останется больший срок и большее число устройств, докупленный трафик обхода перенесётся.",
            color = textMuted,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )

        // sent alone decides which step is composed; tgId, code and cooldown survive the switch.
        if (!sent) {
            // Шаг 1 — узнать свой Telegram ID и открыть бота.
            Text("Свой Telegram ID можно узнать командой /id в боте.", color = textMuted, fontSize = 13.sp)
            SecondaryButton(
                text = "Открыть бота",
                onClick = {
                    val username = user?.botUsername ?: "ExampleHelper"
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/$username")))
                },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.AutoMirrored.Outlined.Send
            )
            // Only digits are kept, at most 13, so pasting "id: 123 456" stores "123456".
            OutlinedTextField(
                value = tgId,
                onValueChange = { tgId = it.filter(Char::isDigit).take(13) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Ваш ID в Telegram") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = auraFieldColors()
            )
            // The click check rejects IDs shorter than 4 digits. Since the field holds at most 13
            // digits, toLong() in the later steps gets a value that fits in a Long.
            WideButton(
                text = if (busy) "Отправляем…" else "Получить код в Telegram",
                enabled = !busy,
                onClick = {
                    if (tgId.length < 4 || tgId.toLongOrNull() == null) {
                        onMessage("Введите Telegram ID — это только цифры")
                    } else {
                        // busy is set before the request so a second tap can't start another one.
                        // The block clears it on success and the runner's callback clears it on
                        // failure.
                        busy = true
                        runner {
                            // If this throws, the lines below are skipped, so sent stays false and
                            // the user stays on step 1.
                            Api.linkRequest(tgId.toLong())
                            busy = false
                            sent = true
                            // The 60-second resend lock starts as soon as the first code is sent.
                            cooldown = 60
                            onMessage("Бот отправил вам код в Telegram")
                        }
                    }
                }
            )
        } else {
            // Шаг 2 — ввести код из чата с ботом.
            Text("Бот отправил код в Telegram. Введите его здесь:", color = textMuted, fontSize = 13.sp)
            // The field caps input at 6 digits and the button rejects fewer, so only exactly six
            // digits reach linkVerify.
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Код из Telegram") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = auraFieldColors()
            )
            WideButton(
                text = if (busy) "Переносим…" else "Перенести подписку",
                enabled = !busy,
                onClick = {
                    if (code.length < 6) {
                        onMessage("Введите 6 цифр из сообщения бота")
                    } else {
                        busy = true
                        runner {
                            // tgId can't be edited in step 2, so this uses the same ID the code
                            // was requested for.
                            Api.linkVerify(tgId.toLong(), code)
                            busy = false
                            onMessage("Подписка из бота подключена — переподключаем VPN")
                            // onLinked runs, then onDone, and both only after linkVerify returns
                            // normally.
                            onLinked()
                            onDone()
                        }
                    }
                }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The resend skips the step-1 check because tgId was already validated before sent
                // became true. Success re-arms the cooldown but leaves any typed code in place.
                TextButton(
                    onClick = {
                        busy = true
                        runner {
                            Api.linkRequest(tgId.toLong())
                            busy = false
                            cooldown = 60
                            onMessage("Отправили новый код")
                        }
                    },
                    enabled = cooldown == 0 && !busy
                ) {
                    // While the lock runs, the label shows the seconds left, for example "Ещё раз
                    // через 42 с".
                    Text(if (cooldown > 0) "Ещё раз через $cooldown с" else "Отправить снова")
                }
                // This goes back to step 1 and clears the code, but leaves the ID text and the
                // running cooldown as they are.
                TextButton(onClick = {
                    sent = false; code = ""
                }) { Text("Изменить ID") }
            }
        }
    }
}
