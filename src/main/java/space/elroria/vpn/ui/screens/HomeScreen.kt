/*
 * Draws the app's home screen in Jetpack Compose: a session clock, a round connect button and a
 * status line, stacked above a rounded sheet that lists servers. HomeScreen holds no state of its
 * own; it reads everything from its parameters and reports taps through callbacks, so the caller
 * owns the VPN state and the server list. VpnStatus drives Timer, PowerButton and StatusLine,
 * which each turn it into animated colors. The active tag picks both the highlighted ServerItem
 * row and the name shown in the status line. Above the rows the list puts at most one offline
 * banner and one account notice, then either the rows or an empty-state block.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NetworkCheck
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import space.elroria.vpn.R
import space.elroria.vpn.api.ServerRow
import space.elroria.vpn.core.VpnStatus
import space.elroria.vpn.ui.FlagIcon
import space.elroria.vpn.ui.daysLeft
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.bad
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.ease
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.panel
import space.elroria.vpn.ui.theme.selected
import space.elroria.vpn.ui.theme.textFaint
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted
import space.elroria.vpn.ui.theme.warn

/**
 * Home screen: connection timer, power button and status line, then the
 * servers sheet.
 */
@Composable
fun HomeScreen(
    modifier: Modifier = Modifier,
    guest: Boolean = false,
    expiry: String? = null,
    hasAccess: Boolean = true,
    limited: Boolean = false,
    onSignIn: () -> Unit = {},
    onRenew: () -> Unit = {},
    servers: List<ServerRow>,
    active: String,
    status: VpnStatus,
    since: Long,
    loading: Boolean,
    pinging: Boolean,
    offline: Boolean = false,
    lastSync: Long = 0L,
    listError: String = "",
    listErrorCode: String = "",
    onManageDevices: () -> Unit = {},
    onSelect: (String) -> Unit,
    onToggle: () -> Unit,
    onRefresh: () -> Unit,
    onPing: () -> Unit,
) {
    // Finds the row whose tag equals active and takes its name. If no row matches, for example
    // while the list is still empty, the result is "" and StatusLine shows plain "Подключено"
    // without a name.
    val currentName = servers.firstOrNull { it.server.tag == active }?.server?.name.orEmpty()

    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(14.dp))
        // The clock, button and status line all read the same status, so they change state
        // together. The sheet below takes all the remaining height through weight(1f).
        Timer(status, since)
        Spacer(Modifier.height(8.dp))
        PowerButton(status, onToggle)
        Spacer(Modifier.height(6.dp))
        StatusLine(status, currentName)
        Spacer(Modifier.height(16.dp))

        // Server sheet.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .background(panel)
                .border(BorderStroke(1.dp, line), RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp))
                .padding(start = 12.dp, top = 6.dp, end = 12.dp),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Серверы", color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                if (servers.isNotEmpty()) {
                    // The count is shown only when there are rows, so an empty or failed list
                    // shows the title alone rather than "0".
                    Text("  ${servers.size}", color = textFaint, fontSize = 14.sp)
                }
                Spacer(Modifier.weight(1f))
                // Pinging is blocked while a ping is already running and when there is nothing to
                // ping. While it runs, the icon pulses inside the disabled button.
                IconButton(onClick = onPing, enabled = !pinging && servers.isNotEmpty()) {
                    Pulse(pulsing = pinging) { PingIcon() }
                }
                // Refresh is disabled only while loading, so it stays usable when the list is
                // empty or failed. The icon spins for as long as loading is true.
                IconButton(onClick = onRefresh, enabled = !loading) {
                    Busy(spinning = loading) { RefreshIcon() }
                }
            }

            // days is a nullable count that the notice branches below compare against 0 and 3.
            // When it is null, the date-based notices are skipped.
            val days = daysLeft(expiry)
            val listState = rememberLazyListState()
            // A notice that appears above rows already shown would stay scrolled out of sight, so
            // the list goes back to its top when what decides the notices changes.
            LaunchedEffect(offline, guest, expiry, hasAccess, limited) { listState.scrollToItem(0) }
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 14.dp),
            ) {
                if (offline && servers.isNotEmpty()) {
                    // The offline banner appears only above real rows. With an empty list, the
                    // empty-state block below is shown on its own.
                    item(key = "offline", content = OfflineBanner(lastSync))
                }

                // Subscription notices (signed-in only).
                if (!guest) {
                    // This when has no else branch. A signed-in account that has access, is not
                    // limited, and has more than 3 days left (or no known date) gets no notice.
                    when {
                        // Branch order decides which single notice shows. A limited account with
                        // days left (or no known date) always gets "limited", even when hasAccess
                        // is false or days is within 3. Past that, no access or days <= 0 gives
                        // "expired", so "ending" is reached only for days 1..3.
                        limited && (days == null || days > 0) -> item(key = "limited", content = ServersUnavailableBanner(onRenew))
                        !hasAccess || (days != null && days <= 0) -> item(key = "expired", content = SubscriptionEndedBanner(onRenew))
                        days != null && days <= 3 -> item(key = "ending", content = SubscriptionEndingBanner(days, onRenew))
                    }
                } else {
                    // Every guest gets the sign-up banner, whatever the expiry or access flags
                    // say.
                    item(key = "guest", content = CreateAccountBanner(onSignIn))
                }

                if (servers.isEmpty()) {
                    item(key = "empty") {
                        // ServerListEmptyContent returns item content that runs on the
                        // LazyItemScope receiver, so it is invoked here with this. It receives
                        // both the error code and the error text, plus the device and refresh
                        // callbacks.
                        ServerListEmptyContent(loading, listErrorCode, listError, onManageDevices, onRefresh)(this)
                    }
                } else {
                    // Rows are keyed by tag, and Compose requires lazy-list keys to be unique, so
                    // two servers sharing a tag would fail. Selection compares the same tag
                    // against active.
                    items(servers, key = { it.server.tag }) { row ->
                        ServerItem(row, row.server.tag == active) { onSelect(row.server.tag) }
                    }
                }
            }
        }
    }
}

/**
 * Turns the time since ts into whole minutes, rounding down, then picks a unit. For example, 90
 * minutes becomes "1 ч назад" and 3000 minutes becomes "2 дн. назад". A ts in the future is
 * clamped to 0 minutes and reads "только что".
 */
fun ago(ts: Long): String {
    val m = ((System.currentTimeMillis() - ts) / 60000).coerceAtLeast(0)
    return when {
        m < 1 -> "только что"
        m < 60 -> "$m мин назад"
        m < 1440 -> "${m / 60} ч назад"
        else -> "${m / 1440} дн. назад"
    }
}

/** Wraps [content] in an infinite rotation while [spinning]; otherwise shows it still. */
@Composable
private fun Busy(spinning: Boolean, content: @Composable () -> Unit) {
    // Returning early means no transition exists while idle. Each time spinning turns on, the
    // rotation starts again from 0°.
    if (!spinning) return content()
    val t = rememberInfiniteTransition(label = "busy")
    // The angle runs from 0 to 360 in 1100 ms and then restarts. Because 360° looks the same as
    // 0°, the turning appears seamless.
    val angle by t.animateFloat(
        0f, 360f, infiniteRepeatable(tween(1100, easing = LinearEasing)), label = "busyAngle",
    )
    Box(Modifier.graphicsLayer { rotationZ = angle }) { content() }
}

/** Breathes [content]'s alpha while [pulsing]; otherwise shows it still. */
@Composable
private fun Pulse(pulsing: Boolean, content: @Composable () -> Unit) {
    if (!pulsing) return content()
    val t = rememberInfiniteTransition(label = "pulse")
    // The alpha fades from 1 to 0.3 and back in reverse mode, so one full breath takes 1300 ms.
    val alpha by t.animateFloat(
        1f, 0.3f,
        infiniteRepeatable(tween(650, easing = ease), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    Box(Modifier.alpha(alpha)) { content() }
}

/**
 * Shows the elapsed connected time as HH:MM:SS. It redraws by refreshing a local now value rather
 * than counting seconds.
 */
@Composable
private fun Timer(status: VpnStatus, since: Long) {
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever status or since changes. The loop checks the captured values,
    // so it only stops when those keys change and Compose cancels it. A 500 ms tick keeps the
    // shown second at most half a second behind.
    LaunchedEffect(status, since) {
        while (status == VpnStatus.CONNECTED && since > 0) {
            now = System.currentTimeMillis()
            delay(500)
        }
    }
    val live = status == VpnStatus.CONNECTED && since > 0
    // If since is 0 or less, the start is treated as unknown and the clock shows zeros. Clamping
    // covers a since that lies ahead of now.
    val seconds = if (live) ((now - since) / 1000).coerceAtLeast(0) else 0L
    val color by animateColorAsState(
        if (live) textMain else textFaint, tween(400, easing = ease), label = "timerColor",
    )
    Text(
        text = "%02d:%02d:%02d".format(seconds / 3600, (seconds % 3600) / 60, seconds % 60),
        color = color,
        fontSize = 32.sp,
        fontWeight = FontWeight.Light,
        letterSpacing = 1.sp,
    )
}

@Composable
private fun PowerButton(status: VpnStatus, onClick: () -> Unit) {
    val connected = status == VpnStatus.CONNECTED
    val connecting = status == VpnStatus.CONNECTING
    // The ring, edge and logo light up for both connecting and connected. Only connected sets the
    // halo target to full.
    val live = connected || connecting
    val spec = tween<Color>(450, easing = ease)

    val ringTop by animateColorAsState(if (live) Color(0xFF2A5BD4) else Color(0xFF2A3863), spec, label = "ringTop")
    val ringBot by animateColorAsState(if (live) Color(0xFF173A93) else Color(0xFF1D2949), spec, label = "ringBottom")
    val coreTop by animateColorAsState(
        when {
            connected -> Color(0xFF6AA5FF)
            connecting -> Color(0xFF4F7FD9)
            else -> Color(0xFF3D4F82)
        }, spec, label = "coreTop",
    )
    val coreBot by animateColorAsState(
        when {
            connected -> Color(0xFF336FE2)
            connecting -> Color(0xFF2D5BBF)
            else -> Color(0xFF2B3961)
        }, spec, label = "coreBottom",
    )
    val edge by animateColorAsState(if (live) Color(0x598AAEFF) else Color(0x1AFFFFFF), spec, label = "ringEdge")
    val logoAlpha by animateFloatAsState(if (live) 1f else 0.78f, tween(450, easing = ease), label = "logoAlpha")
    val glowTarget by animateFloatAsState(if (connected) 1f else 0f, tween(600, easing = ease), label = "glow")

    // While connecting the glow breathes; otherwise it just follows the target.
    val glow = if (connecting) {
        val t = rememberInfiniteTransition(label = "breath")
        val pulse by t.animateFloat(
            0.25f, 0.75f,
            infiniteRepeatable(tween(1600, easing = ease), RepeatMode.Reverse),
            label = "breathAlpha",
        )
        pulse
    } else {
        glowTarget
    }

    // The same interaction source feeds the clickable and the pressed state. With indication set
    // to null, the only press feedback is the shrink to 0.97.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, tween(160, easing = ease), label = "press")

    // The layers are nested and centered: a 236 dp halo, a 192 dp clickable ring, a 146 dp core
    // and a 78 dp logo.
    Box(Modifier.size(236.dp), contentAlignment = Alignment.Center) {
        // Glow halo, faded in and out by alpha.
        Box(
            Modifier
                .fillMaxSize()
                .alpha(glow)
                .background(
                    Brush.radialGradient(listOf(Color(0x552F6BFF), Color(0x1A2F6BFF), Color(0x002F6BFF))),
                    CircleShape,
                ),
        )
        Box(
            Modifier
                .size(192.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale }
                .clip(CircleShape)
                .background(Brush.verticalGradient(listOf(ringTop, ringBot)))
                .border(BorderStroke(1.dp, edge), CircleShape)
                .clickable(interactionSource = src, indication = null, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier
                    .size(146.dp)
                    .clip(CircleShape)
                    .background(Brush.verticalGradient(listOf(coreTop, coreBot)))
                    .border(BorderStroke(1.dp, Color(0x2EFFFFFF)), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painter = painterResource(R.drawable.logo_aura),
                    contentDescription = if (connected) "Отключить VPN" else "Подключить VPN",
                    modifier = Modifier.size(78.dp),
                    alpha = logoAlpha,
                )
            }
        }
    }
}

@Composable
private fun StatusLine(status: VpnStatus, countryName: String) {
    // The else branch covers DISCONNECTED and any other VpnStatus value, all shown as not
    // connected with a faint dot.
    val (text, dot) = when (status) {
        VpnStatus.CONNECTED -> (if (countryName.isNotEmpty()) "Подключено · $countryName" else "Подключено") to good
        VpnStatus.CONNECTING -> "Подключаемся…" to accentSoft
        VpnStatus.ERROR -> "Не удалось подключиться" to bad
        else -> "Не подключено" to textFaint
    }
    val dotColor by animateColorAsState(dot, tween(300, easing = ease), label = "statusDot")
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
        Spacer(Modifier.width(8.dp))
        Text(
            text,
            color = if (status == VpnStatus.DISCONNECTED) textMuted else textMain,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One clickable server row with a flag, the name, an optional protocol line and a ping badge. Its
 * background and border fade over 220 ms when isSelected changes.
 */
@Composable
fun ServerItem(row: ServerRow, isSelected: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    val bg by animateColorAsState(if (isSelected) selected else card, tween(220, easing = ease), label = "rowBg")
    val edge by animateColorAsState(
        if (isSelected) accent.copy(alpha = 0.55f) else line, tween(220, easing = ease), label = "rowEdge",
    )
    Row(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(bg)
            .border(BorderStroke(1.dp, edge), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlagIcon(row.server.country, 34.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                row.server.name,
                color = textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Splits proto on "/", drops blank parts and joins the rest with " · ". For example,
            // "vless/tcp" becomes "vless · tcp", while "" or "/" become empty and the protocol
            // line is hidden.
            val proto = row.server.proto.split("/").filter { it.isNotBlank() }.joinToString(" · ")
            if (proto.isNotEmpty()) {
                Text(proto, color = textFaint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.width(8.dp))
        PingPill(row.ping)
    }
}

/** The latency badge: "—" without a ping, "нет" for a non-positive ping, else ms. */
@Composable
private fun PingPill(ping: Int?) {
    // The thresholds run as follows: 45 shows good, 120 shows warn, and 180 or more shows bad. A
    // value of 0 or less also shows bad, while null shows faint.
    val tint by animateColorAsState(
        when {
            ping == null -> textFaint
            ping <= 0 -> bad
            ping < 90 -> good
            ping < 180 -> warn
            else -> bad
        },
        tween(300, easing = ease),
        label = "ping",
    )
    Box(
        Modifier
            .widthIn(min = 62.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(tint.copy(alpha = if (ping == null) 0.06f else 0.12f))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            when {
                ping == null -> "—"
                ping <= 0 -> "нет"
                else -> "$ping мс"
            },
            color = tint,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** The ping button's icon. */
@Composable
private fun PingIcon() = Icon(Icons.Rounded.NetworkCheck, contentDescription = "Пинг", tint = textMuted)

/** The refresh button's icon. */
@Composable
private fun RefreshIcon() = Icon(Icons.Rounded.Refresh, contentDescription = "Обновить", tint = textMuted)
