/*
 * Shows the user's bound devices, loads them once when the screen enters composition, and lets the
 * user unbind one after a confirmation dialog. Three pieces of remembered state drive it: the
 * device list, a flag for whether loading has finished, and the device awaiting confirmation,
 * which, while non-null, shows the dialog. After an unbind the list is reloaded and onRefreshUser
 * is called so the header counter follows. DeviceRow draws each card, and osOf with lookOf turns a
 * device's os or platform field into the icon, tint and fallback title used wherever the name or
 * OS label is blank.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.DeviceItem
import space.elroria.vpn.api.User
import space.elroria.vpn.ui.AuraDialog
import space.elroria.vpn.ui.EmptyState
import space.elroria.vpn.ui.rememberRunner
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.selected
import space.elroria.vpn.ui.theme.textMuted

/** Connected devices with friendly OS names and their connection times. */
@Composable
fun DevicesScreen(user: User?, onRefreshUser: () -> Unit, onMessage: (String) -> Unit, modifier: Modifier = Modifier) {
    // Starts empty, so until load() finishes the empty branch below shows the busy placeholder
    // instead of the "no devices" message.
    var devices by remember { mutableStateOf<List<DeviceItem>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    // Set by a row's unlink button and cleared on dismiss or confirm; non-null means the dialog at
    // the end of this function is open for that device.
    var removing by remember { mutableStateOf<DeviceItem?>(null) }
    val runner = rememberRunner(onMessage)

    // Marks the list as loaded even when the request fails.
    fun load() = runner { try { devices = Api.devices() } finally { loaded = true } }

    // The Unit key runs the load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The used count comes from user when it is present and from the list size otherwise,
        // while the limit falls back to 0, so with user null and 3 devices it reads "Устройств: 3
        // из 0".
        Text("Устройств: ${user?.devicesUsed ?: devices.size} из ${user?.devicesLimit ?: 0}", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        Text("Отвяжите лишнее, если не хватает места для нового устройства.", color = textMuted, fontSize = 13.sp, lineHeight = 18.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp))

        // An empty list covers both "still loading" and "loaded, none found"; the loaded flag
        // chooses between them.
        if (devices.isEmpty()) {
            // weight(1f) gives the box the rest of the column's height, so the placeholder sits
            // centred in the free space.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                when {
                    loaded -> EmptyState("Устройств пока нет", detail = "Они появятся здесь после первого подключения.", icon = Icons.Outlined.Devices)
                    else -> EmptyState("Загружаем устройства…", busy = true)
                }
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rows are keyed by hwid, or by name followed by time when hwid is blank, e.g.
                // name "Pixel" and time "12:00" give the key "Pixel12:00".
                items(devices, key = { it.hwid.ifBlank { it.name + it.time } }) { d ->
                    DeviceRow(d, onRemove = { removing = d })
                }
            }
        }
    }

    // The dialog closes at once on confirm, then the runner block deletes by hwid, reports
    // success, reloads the list and refreshes the user, in that order.
    removing?.let { d ->
        AuraDialog(
            onDismiss = { removing = null },
            title = "Отвязать «${d.name.ifBlank { lookOf(osOf(d)).title }}»?",
            text = if (d.current)
                "Это устройство, с которого вы сейчас зашли. VPN на нём перестанет подключаться, пока вы не подключитесь заново."
            else "Оно перестанет подключаться к VPN и освободит место для нового.",
            icon = Icons.Outlined.LinkOff, danger = true,
            confirm = "Отвязать",
            onConfirm = {
                val hwid = d.hwid; removing = null
                runner { Api.deleteDevice(hwid); onMessage("Устройство отвязано"); load(); onRefreshUser() }
            }
        )
    }
}

@Composable
private fun DeviceRow(d: DeviceItem, onRemove: () -> Unit) {
    // One lookup serves the icon, its tint and the fallbacks for both the name and the OS label.
    val look = lookOf(osOf(d))
    val shape = RoundedCornerShape(16.dp)
    // The current device gets the selected background and an accent border at 45% alpha, and every
    // other device gets card and line.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(shape).background(if (d.current) selected else card)
            .border(BorderStroke(1.dp, if (d.current) accent.copy(alpha = 0.45f) else line), shape)
            .padding(start = 12.dp, end = 4.dp, top = 12.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 42dp tile tinted with the OS colour at 13% alpha, holding a 22dp icon in the full
        // tint, with the OS title as its content description.
        Box(
            modifier = Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(look.tint.copy(alpha = 0.13f)),
            contentAlignment = Alignment.Center
        ) { Icon(look.icon, look.title, modifier = Modifier.size(22.dp), tint = look.tint) }
        Spacer(Modifier.width(12.dp))
        // Taking the remaining width keeps the unlink button in place, so long text is ellipsized
        // instead of pushing the button away.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val name = d.name.ifBlank { look.title }
                // The weight lets the name shrink and ellipsize so the "this device" badge after
                // it stays visible.
                Text(name, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                if (d.current) {
                    Spacer(Modifier.width(8.dp))
                    Text("Это устройство", color = Color(0xFF9FC0FF), fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(accent.copy(alpha = 0.18f)).padding(horizontal = 8.dp, vertical = 2.dp))
                }
            }
            // The OS part falls back to a non-blank title, so this line is never empty: OS label
            // blank on an Android device and app blank give "Android".
            val sub = listOf(d.osLabel.ifBlank { look.title }, d.app).filter { it.isNotBlank() }
                .joinToString(" · ")
            Text(sub, color = textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Either field may be blank; with only connectedAt set the line reads "Подключено "
            // plus that value, and with both blank the line is skipped.
            val connected = listOf(d.connectedAt, d.time).filter { it.isNotBlank() }.joinToString(" ")
            if (connected.isNotEmpty()) Text("Подключено $connected", color = textMuted.copy(alpha = 0.8f), fontSize = 11.sp)
        }
        // Only marks the device for removal in the parent; nothing is unbound until the dialog is
        // confirmed.
        IconButton(onClick = onRemove) { Icon(Icons.Outlined.LinkOff, contentDescription = "Отвязать", tint = textMuted) }
    }
}

/** How a device's OS shows in the list: its icon, the icon's tint and its title. */
private data class OsLook(val icon: ImageVector, val tint: Color, val title: String)

/** Normalized OS key. */
private fun osOf(d: DeviceItem): String {
    val os = d.os
    /**
     * A non-blank os value is returned unchanged, without lowercasing, and only this path can
     * yield "macos".
     */
    if (!os.isBlank()) return os
    /**
     * Platform matching ignores case, so "Windows" gives "windows" and "apple" gives "ios", while
     * any other platform gives "other".
     */
    return when (d.platform.lowercase()) {
        "android" -> "android"; "apple" -> "ios"; "windows" -> "windows"; "linux" -> "linux"; else -> "other"
    }
}

/**
 * Any key other than the five listed, including "other" or an os value in different case, gets the
 * generic devices icon and the "Устройство" title.
 */
private fun lookOf(os: String) = when (os) {
    "android" -> OsLook(Icons.Outlined.Android, Color(0xFF4CD387), "Android")
    "ios" -> OsLook(Icons.Outlined.PhoneIphone, Color(0xFFE9EEFB), "iPhone")
    "windows" -> OsLook(Icons.Outlined.DesktopWindows, Color(0xFF6CB4FF), "Windows")
    "macos" -> OsLook(Icons.Outlined.LaptopMac, Color(0xFFE9EEFB), "Mac")
    "linux" -> OsLook(Icons.Outlined.Terminal, Color(0xFFF5C04A), "Linux")
    else -> OsLook(Icons.Outlined.Devices, Color(0xFFC9D6F5), "Устройство")
}
