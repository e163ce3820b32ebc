/*
 * Renders a scrolling account-security page: a fixed list of protections shown as icon rows, then
 * the user's recent logins fetched once through Api.logins(). The fetch runs inside a
 * LaunchedEffect via the runner from rememberRunner, which is given onMessage. Its result lands in
 * remembered state that selects one of three displays: loading, empty or a list of cards. The
 * loaded flag is set in a finally block, so the loading indicator ends whether the call returns or
 * throws.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import space.elroria.vpn.api.Api
import space.elroria.vpn.api.LoginEvent
import space.elroria.vpn.ui.EmptyState
import space.elroria.vpn.ui.ActionGroup
import space.elroria.vpn.ui.GroupDivider
import space.elroria.vpn.ui.SectionTitle
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.textMuted

// Экран безопасности: как защищён аккаунт и история последних входов.
@Composable
fun SecurityScreen(onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    // Starts empty, so an empty list alone cannot tell "not fetched yet" from "no records"; the
    // loaded flag is what separates them.
    var events by remember { mutableStateOf<List<LoginEvent>>(emptyList()) }
    // Set true once, after the fetch ends either way, and never reset; a failed fetch therefore
    // shows the "no records" branch.
    var loaded by remember { mutableStateOf(false) }
    val runner = rememberRunner(onMessage)

    // Keyed on Unit, so recomposition does not refetch; the call repeats only when the screen
    // re-enters composition, which also resets the remembered state.
    LaunchedEffect(Unit) {
        runner {
            // If Api.logins() throws, events keeps its earlier value (empty on first run) while
            // loaded still becomes true.
            try { events = Api.logins() } finally { loaded = true }
        }
    }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SectionTitle("Как защищён ваш аккаунт")
        // Title-to-explanation pairs; list order is display order and the index drives divider
        // placement.
        val items = listOf(
            "Код при каждом входе" to
                "Даже зная пароль, войти без доступа к вашей почте невозможно.",
            "Письмо о каждом входе" to
                "Если войдёт кто-то другой, вы узнаете об этом сразу.",
            "Смена пароля рвёт все сессии" to
                "Вход сбрасывается на всех устройствах, включая чужие.",
            "Пароли хранятся только в виде отпечатка" to
                "Даже мы не видим ваш пароль и не можем его узнать.",
        )
        ActionGroup {
            // A divider goes before every row except the first, so four items yield three
            // dividers.
            items.forEachIndexed { i, (title, text) ->
                if (i > 0) GroupDivider()
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A 38dp rounded badge filled with the good colour at 12% alpha, behind a 20dp
                    // icon in full good.
                    Box(
                        Modifier
                            .size(38.dp)
                            .clip(RoundedCornerShape(11.dp))
                            .background(good.copy(alpha = .12f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Null content description marks the icon as decorative; the row title
                        // carries the meaning.
                        Icon(
                            Icons.Outlined.VerifiedUser,
                            null,
                            modifier = Modifier.size(20.dp),
                            tint = good,
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives the text the width left after the 38dp badge and 14dp
                    // spacer, so long lines wrap instead of overflowing.
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                    ) {
                        Text(title, fontWeight = FontWeight.Medium, fontSize = 15.sp)
                        Text(
                            text,
                            color = textMuted,
                            fontSize = 12.5.sp,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
        }

        SectionTitle("Последние входы")
        // loaded must be tested before emptiness, or the initial empty list would show "no
        // records" while the request is still running.
        if (!loaded) {
            EmptyState("Загружаем входы…", busy = true)
        } else if (events.isEmpty()) {
            EmptyState("Записей пока нет", icon = Icons.Outlined.History)
        } else {
            Text(
                "Не узнаёте устройство? Смените пароль — вход сбросится везде.",
                color = textMuted,
                fontSize = 12.5.sp,
                lineHeight = 17.sp,
            )
            // Карточка на каждый вход: устройство, затем дата, ОС и IP одной строкой.
            events.forEach { e ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(card)
                        .border(BorderStroke(1.dp, line), RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    // ifBlank swaps in a generic label when device is empty or only whitespace.
                    Text(
                        e.device.ifBlank { "Устройство" },
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 14.5.sp,
                    )
                    // ts is read as seconds and scaled to milliseconds, e.g. ts = 90 gives
                    // Date(90000). The inner filter drops blank OS or IP, and the outer one drops
                    // the joined pair when both are blank, so there is no dangling separator: os
                    // "Android" with blank ip gives "date · Android", and both blank gives just
                    // the date. The formatter uses Russian month names and the device time zone.
                    Text(
                        listOf(
                            SimpleDateFormat("d MMMM, HH:mm", Locale("ru"))
                                .format(Date(e.ts * 1000)),
                            listOf(e.os, e.ip).filter { it.isNotBlank() }.joinToString(" · "),
                        )
                            .filter { it.isNotBlank() }
                            .joinToString(" · "),
                        color = textMuted,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        // Adds to the 14dp column spacing at the end of the scroll.
        Spacer(Modifier.height(8.dp))
    }
}
