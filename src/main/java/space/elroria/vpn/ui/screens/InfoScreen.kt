/*
 * Builds the information screen as one scrolling column: a version card that compares the
 * installed version with the latest release from the API, an autoconnect switch, a list of
 * expandable FAQ entries and two external contact links. On first composition one LaunchedEffect
 * reads the stored autoconnect flag, then the core version on the IO dispatcher, then the release,
 * and finally sets checked. The status row reads release, checked and the result of newer to
 * choose one of four messages, and only offers a download when newer reports a higher version.
 * Each FaqRow keeps its own open flag, and saving the switch is handed to the runner built from
 * onMessage.
 */
package space.elroria.vpn.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.elroria.vpn.BuildConfig
import space.elroria.vpn.R
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.Release
import space.elroria.vpn.core.Core
import space.elroria.vpn.core.Settings
import space.elroria.vpn.ui.ActionGroup
import space.elroria.vpn.ui.ActionRow
import space.elroria.vpn.ui.AuraCard
import space.elroria.vpn.ui.GroupDivider
import space.elroria.vpn.ui.PrimaryButton
import space.elroria.vpn.ui.SectionTitle
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.field
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.lineStrong
import space.elroria.vpn.ui.theme.textFaint
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted

/**
 * Question-to-answer pairs, shown in list order; the FAQ loop puts a divider only between entries,
 * not before the first.
 */
private val FAQ = listOf(
    "Что такое обход белых списков" to "На мобильном интернете операторы иногда оставляют доступными только сайты из «белого списка» — ВК, Госуслуги и ещё пару сервисов. Специальные серверы обхода снимают это ограничение. Трафик по ним считается отдельно.",
    "Значок ключа в шторке" to "Так Android показывает, что VPN активен. Пока он там — трафик идёт через выбранный сервер.",
    "Не приходит код на почту" to "Проверьте папку «Спам». Повторная отправка доступна раз в минуту.",
    "Подписка общая с компьютером?" to "Да. Один аккаунт, одна подписка, устройства считаются вместе — телефон и компьютер занимают по месту.",
)

@Composable
fun InfoScreen(onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    // The same context reads and saves settings and starts the ACTION_VIEW activities for the
    // download and contact links.
    val context = LocalContext.current
    // Latest release from the API; stays null until loaded or when the check fails.
    var release by remember { mutableStateOf<Release?>(null) }
    // Starts false and is replaced by the stored value once the effect runs, so the switch can
    // show off for the first frames.
    var autoconnect by remember { mutableStateOf(false) }
    val run = rememberRunner(onMessage)
    // Empty until the effect fills it; the subtitle then shows a dash through ifEmpty.
    var coreVersion by remember { mutableStateOf("") }
    // Turns true after the release attempt ends, whether it succeeded or failed; together with a
    // null release it tells "check failed" apart from "still checking".
    var checked by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The steps run in
    // sequence, so the status keeps saying it is checking while the core version is still loading.
    LaunchedEffect(Unit) {
        autoconnect = Settings.autoconnect(context)
        coreVersion = withContext(Dispatchers.IO) { Core.version() }
        // runCatching catches anything Api.release throws and leaves release null, so the next
        // line still marks the check as finished.
        runCatching { release = Api.release() }
        checked = true
    }

    val current = BuildConfig.VERSION_NAME
    // False while release is null, when its version is empty, or when it is not higher than the
    // installed one; for example, release "1.10" against installed "1.9" gives true, because newer
    // compares 10 with 9 as numbers and not as text.
    val hasUpdate = release?.version?.let { it.isNotEmpty() && newer(it, current) } ?: false

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // --- Version + update status --------------------------------------
        AuraCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(accent.copy(alpha = 0.14f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.logo_aura),
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                    )
                }
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text("AuraVPN для Android", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        "Версия $current · ядро Xray ${coreVersion.ifEmpty { "—" }}",
                        color = textMuted,
                        fontSize = 12.5.sp,
                    )
                }
            }

            HorizontalDivider(
                modifier = Modifier.padding(vertical = 4.dp),
                thickness = 1.dp,
                color = line,
            )

            // Branch order matters: hasUpdate is tested first and implies a loaded release; a
            // loaded release that is not newer falls to "latest"; checked with a null release
            // means the fetch failed; anything else means the effect has not finished.
            val (icon, tint, label) = when {
                hasUpdate -> Triple(Icons.Outlined.SystemUpdate, accentSoft, "Доступна версия ${release?.version}")
                checked && release == null -> Triple(Icons.Outlined.CloudOff, textMuted, "Не удалось проверить обновления")
                checked -> Triple(Icons.Outlined.TaskAlt, good, "У вас последняя версия")
                else -> Triple(Icons.Outlined.Sync, textMuted, "Проверяем обновления…")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon has no content description because the label next to it carries the
                // same meaning.
                Icon(icon, null, modifier = Modifier.size(20.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
                // Only the update message uses the main text colour; the other three states stay
                // muted.
                Text(
                    label,
                    color = if (hasUpdate) textMain else textMuted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }

            // The notes and the download button appear only when an update was found, so release
            // is non-null inside this block.
            if (hasUpdate) {
                // Changelog notes first, then the download button.
                release?.notes?.forEach { note ->
                    Text("•  $note", color = textMuted, fontSize = 13.sp, lineHeight = 18.sp)
                }
                // An empty or missing URL makes the button do nothing; otherwise the URL opens
                // with an ACTION_VIEW intent.
                PrimaryButton(
                    text = "Скачать обновление",
                    onClick = {
                        val url = release?.url.orEmpty()
                        if (url.isNotEmpty()) {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    icon = Icons.Outlined.Download,
                )
            }
        }

        // --- Settings --------------------------------------------------------
        SectionTitle("Настройки")
        AuraCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Подключаться при запуске", fontWeight = FontWeight.Medium, fontSize = 15.sp)
                    Text(
                        "Соединение поднимется с последним сервером сразу после открытия приложения и после перезагрузки телефона",
                        color = textMuted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                    )
                }
                Spacer(Modifier.width(12.dp))
                // The local flag changes at once so the switch moves right away, and the saved
                // value is written through run afterwards.
                Switch(
                    checked = autoconnect,
                    onCheckedChange = {
                        autoconnect = it
                        run { Settings.setAutoconnect(context, it) }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White,
                        checkedTrackColor = accent,
                        checkedBorderColor = accent,
                        uncheckedThumbColor = textMuted,
                        uncheckedTrackColor = field,
                        uncheckedBorderColor = lineStrong,
                    ),
                )
            }
        }

        // --- FAQ --------------------------------------------------------------
        SectionTitle("Частые вопросы")
        ActionGroup {
            // Each pair is destructured into question and answer; with four entries this draws
            // three dividers.
            FAQ.forEachIndexed { index, (q, a) ->
                if (index > 0) GroupDivider()
                FaqRow(q, a)
            }
        }

        // --- Links ----------------------------------------------------------------
        SectionTitle("Связь с нами")
        ActionGroup {
            // Both rows open a fixed Telegram address with an ACTION_VIEW intent from the screen's
            // context.
            ActionRow(
                icon = Icons.AutoMirrored.Outlined.Send,
                title = "Наш Telegram-канал",
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
                },
                subtitle = "Новости и статус серверов",
            )
            GroupDivider()
            ActionRow(
                icon = Icons.Outlined.SupportAgent,
                title = "Поддержка в Telegram",
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support")))
                },
                subtitle = "Если чат в приложении недоступен",
            )
        }

        // A plain footer note under the last group, with no action attached.
        Text(
            "Торренты запрещены. Для лучшей стабильности используйте конфигурацию «Авто».",
            modifier = Modifier.padding(vertical = 8.dp),
            color = textFaint,
            fontSize = 12.sp,
        )
    }
}

/** True when [a] is a newer dotted version than [b] (numeric compare; missing parts = 0). */
private fun newer(a: String, b: String): Boolean {
    // Splits on dots and keeps only the parts that parse as integers, so a part with letters in it
    // is left out of the comparison.
    val pa = a.split(".").mapNotNull { it.toIntOrNull() }
    val pb = b.split(".").mapNotNull { it.toIntOrNull() }
    // Loops over the longer list; missing positions count as 0, so "1.2" and "1.2.0" compare as
    // equal.
    val n = maxOf(pa.size, pb.size)
    for (i in 0 until n) {
        val x = pa.getOrElse(i) { 0 }
        val y = pb.getOrElse(i) { 0 }
        // The first position that differs decides: "2.0" against "1.9" returns true at index 0,
        // and "1.2.1" against "1.2" returns true at index 2 because 1 > 0.
        if (x != y) return x > y
    }
    // Equal versions give false, so a release with the installed version shows "latest" and not an
    // update.
    return false
}

/**
 * A collapsible FAQ entry: the question is always shown, and tapping anywhere in the padded row
 * shows or hides the answer.
 */
@Composable
private fun FaqRow(question: String, answer: String) {
    // Remembered for each row and starting collapsed; the flag resets when the row leaves
    // composition, for example when the screen is left.
    var open by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { open = !open }
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Text(question, fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
        // The spacer is added together with the answer, so a collapsed row has no gap under the
        // question.
        if (open) {
            Spacer(Modifier.height(6.dp))
            Text(answer, color = textMuted, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
