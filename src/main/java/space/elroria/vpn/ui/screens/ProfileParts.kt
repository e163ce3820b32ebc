/*
 * Builds parts of the profile screen: a header with an avatar initial, name, email, edit and
 * refresh buttons, subscription status and an optional CDN note, then the account action rows and
 * the logout row. The header keeps its own remembered state (whether the editor is open, the draft
 * name, whether a save is running), while the caller supplies navigation, messages and reloads
 * through callbacks. A save runs `Api.setName` inside the caller's `runner`, then closes the
 * editor, reports success and asks for a reload through `onRefresh`.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.PhonelinkErase
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.User
import space.elroria.vpn.ui.ActionRow
import space.elroria.vpn.ui.GroupDivider
import space.elroria.vpn.ui.PrimaryButton
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.bad
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted

/**
 * Шапка профиля: инициал, имя и почта, статус подписки, обновление и смена имени.
 * A blank name is never sent; a saved name reloads the user through [onRefresh].
 */
@Composable
internal fun ProfileInfoContent(
    user: User?,
    active: Boolean,
    showCdnInfo: Boolean,
    cdnNote: String,
    onMessage: (String) -> Unit,
    runner: (suspend () -> Unit) -> Unit,
    onRefresh: () -> Unit,
) {
    // `editing` opens the inline editor, `name` holds the draft and `busy` drives the save
    // button's busy look; all three reset when this composable leaves the composition.
    var editing by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(46.dp).clip(CircleShape).background(accent.copy(0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            // Trimming first means a whitespace-only or empty name gives null and falls back to
            // the person icon, as do a null user or a null name; " anna" gives 'a', shown as "A".
            val initial = user?.name?.trim()?.firstOrNull()
            if (initial != null) Text(initial.uppercase(), color = accentSoft, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            else Icon(Icons.Rounded.Person, null, Modifier.size(24.dp), tint = accentSoft)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A missing or blank name shows the "Без имени" placeholder, and a missing email shows
            // an empty line, so the header never shows null.
            Text(
                user?.name?.takeIf { it.isNotBlank() } ?: "Без имени",
                color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(user?.email.orEmpty(), color = textMuted, fontSize = 12.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Each press copies the current user name into the draft before toggling the editor, so
        // closing and reopening it drops any unsaved typing.
        IconButton(onClick = { name = user?.name.orEmpty(); editing = !editing }) {
            Icon(Icons.Outlined.Edit, "Изменить имя", tint = textMuted)
        }
        IconButton(onClick = onRefresh) { Icon(Icons.Rounded.Refresh, "Обновить", tint = textMuted) }
    }
    Text(
        if (active) "Подписка активна" else "Подписка неактивна",
        color = if (active) good else bad, fontSize = 13.sp, fontWeight = FontWeight.Medium,
    )
    // The note appears only when the flag is set and the text is non-empty.
    if (showCdnInfo && cdnNote.isNotEmpty()) Text(cdnNote, color = textMuted, fontSize = 12.sp)
    if (editing) {
        // Input is cut to 64 characters, so a longer paste is silently truncated.
        OutlinedTextField(
            name, { name = it.take(64) }, Modifier.fillMaxWidth(),
            label = { Text("Имя") }, singleLine = true, shape = RoundedCornerShape(12.dp), colors = auraFieldColors(),
        )
        PrimaryButton(
            "Сохранить имя",
            onClick = {
                if (name.isBlank()) onMessage("Введите имя")
                else {
                    // `busy` is set before the work is handed to `runner`, and the `finally`
                    // clears it whether the save succeeds or throws.
                    busy = true
                    runner {
                        try {
                            // The blank check above uses `isBlank`, so a whitespace-only draft is
                            // never sent; the sent value is trimmed, so "  Анна " goes out as
                            // "Анна". If `setName` throws, the steps below are skipped, the editor
                            // stays open and the exception reaches `runner`.
                            Api.setName(name.trim())
                            editing = false
                            onMessage("Имя сохранено")
                            // Reloading through the caller is what puts the saved name into the
                            // header, because this composable only reads `user`.
                            onRefresh()
                        } finally {
                            busy = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            busy = busy,
        )
    }
}

/** Действия аккаунта: устройства, смена пароля, выход на всех устройствах. */
@Composable
internal fun ProfileActions(onOpenDevices: () -> Unit, onOpenPassword: () -> Unit, onAskAllDevices: () -> Unit) {
    // Each row only forwards its callback, and any confirmation before a global logout is left to
    // the `onAskAllDevices` handler.
    ActionRow(Icons.Outlined.Devices, "Мои устройства", onOpenDevices, subtitle = "Список и отвязка лишних")
    GroupDivider()
    ActionRow(Icons.Outlined.Password, "Сменить пароль", onOpenPassword, subtitle = "Вход сбросится на всех устройствах")
    GroupDivider()
    ActionRow(Icons.Outlined.PhonelinkErase, "Выйти на всех устройствах", onAskAllDevices, subtitle = "Если потеряли телефон или компьютер")
}

/** Выход из аккаунта на этом устройстве. */
@Composable
internal fun ProfileLogoutAction(onClick: () -> Unit) {
    ActionRow(Icons.AutoMirrored.Outlined.Logout, "Выйти", onClick, danger = true)
}
