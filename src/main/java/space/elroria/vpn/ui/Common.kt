/*
 * Shared Compose building blocks for the app's screens (cards, buttons, banners, dialogs, list
 * rows and text-field colours), all coloured from the theme values, plus plain helpers that format
 * ISO timestamps, Unix-second times and ruble amounts. The composables keep no state of their own
 * apart from the animated bar in StatCard, and they nest into one another. WideButton, EmptyState
 * and AuraDialog reuse PrimaryButton and SecondaryButton, and Banner, EmptyState and AuraDialog
 * take their tints from toneColor. FlagIcon loads flag images from the app's assets through a
 * process-wide LRU cache and a set of keys that failed to open, both shared by every call.
 * rememberRunner ties async work to the caller's composition scope and turns thrown exceptions
 * into messages.
 */
package space.elroria.vpn.ui

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.bad
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.easeOut
import space.elroria.vpn.ui.theme.field
import space.elroria.vpn.ui.theme.good
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.lineStrong
import space.elroria.vpn.ui.theme.panel
import space.elroria.vpn.ui.theme.textFaint
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted
import space.elroria.vpn.ui.theme.warn

/**
 * Label and value card with an optional usage bar and an optional caption. Requiring a positive
 * limit also keeps a zero limit out of the division below, and an empty caption adds no row, so it
 * leaves no extra 6 dp gap.
 */
@Composable
fun StatCard(
    title: String,
    value: String,
    caption: String = "",
    used: Double = 0.0,
    limit: Double = 0.0,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(BorderStroke(1.dp, line), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = textMuted, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        Text(value, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        // Полоса заполнения показывается только при известном лимите.
        if (limit > 0.0) {
            // The ratio is clamped so overspending fills the bar without exceeding it. Used 12 of
            // limit 10 gives 1.2, which is clamped to 1.0, and a negative used value gives 0.
            val fraction = (used / limit).coerceIn(0.0, 1.0).toFloat()
            // Animates the fill width over 600 ms toward each new fraction when used or limit
            // change, instead of jumping.
            val animated by animateFloatAsState(fraction, tween(600, easing = easeOut), label = "statBar")
            Box(
                Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .height(6.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0x14FFFFFF)),
            ) {
                // The colour is chosen from the unanimated fraction, so the warning colour appears
                // at once while the width is still animating. Used 9 of limit 10 gives 0.9, which
                // picks warn.
                Box(
                    Modifier
                        .fillMaxWidth(animated)
                        .height(6.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (fraction >= 0.9f) warn else accent),
                )
            }
        }
        if (caption.isNotEmpty()) {
            Text(caption, color = textMuted, fontSize = 12.sp, lineHeight = 16.sp)
        }
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier.padding(vertical = 4.dp), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Full-width wrapper that picks the filled or outlined style. It never passes busy, so the spinner
 * state is reachable only through PrimaryButton directly.
 */
@Composable
fun WideButton(text: String, enabled: Boolean = true, primary: Boolean = true, onClick: () -> Unit) {
    if (primary) {
        PrimaryButton(text, onClick, Modifier.fillMaxWidth(), enabled)
    } else {
        SecondaryButton(text, onClick, Modifier.fillMaxWidth(), enabled)
    }
}

/** Главное действие экрана: заливка [accent] (или [bad] для опасного), высота 50. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    danger: Boolean = false,
    icon: ImageVector? = null,
) {
    val base = if (danger) bad else accent
    // While busy the button is also disabled, so repeated taps cannot fire onClick again during a
    // running action. The disabled fill is the same base colour at 35% alpha.
    Button(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = enabled && !busy,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = base,
            contentColor = Color.White,
            disabledContainerColor = base.copy(alpha = 0.35f),
            disabledContentColor = Color.White.copy(alpha = 0.7f),
        ),
        contentPadding = PaddingValues(horizontal = 18.dp),
    ) {
        // The busy state replaces both icon and text with a small spinner. The fixed 50 dp height
        // keeps the button from changing size.
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        } else {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Второстепенное действие: поверхность [card] с обводкой [line]. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier.height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = card,
            contentColor = textMain,
            disabledContainerColor = card.copy(alpha = 0.5f),
            disabledContentColor = textMuted,
        ),
        border = BorderStroke(1.dp, line),
        contentPadding = PaddingValues(horizontal = 16.dp),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

/** Тон плашек, пустых состояний и окон: задаёт цвет иконки и обводки. */
enum class Tone { Neutral, Info, Good, Warn, Bad }

/** Цвет для тона [Tone]. */
fun toneColor(tone: Tone): Color = when (tone) {
    Tone.Neutral -> textMuted
    Tone.Info -> accentSoft
    Tone.Good -> good
    Tone.Warn -> warn
    Tone.Bad -> bad
}

/** Плашка с иконкой тона, необязательным заголовком, текстом и необязательным действием. */
@Composable
fun Banner(
    text: String,
    modifier: Modifier = Modifier,
    detail: String = "",
    icon: ImageVector = Icons.Outlined.Info,
    tone: Tone = Tone.Info,
    action: String = "",
    onAction: () -> Unit = {},
) {
    // One tone drives the icon tint, the 7% alpha fill and the 22% alpha border. Neutral instead
    // uses a faint white fill and the standard line border.
    val tint = toneColor(tone)
    // Bottom padding shrinks from 12 to 4 dp when an action is shown, because the action's
    // TextButton brings at least 36 dp of height of its own.
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (tone == Tone.Neutral) Color(0x0AFFFFFF) else tint.copy(alpha = 0.07f))
            .border(
                BorderStroke(1.dp, if (tone == Tone.Neutral) line else tint.copy(alpha = 0.22f)),
                RoundedCornerShape(16.dp),
            )
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = if (action.isEmpty()) 12.dp else 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.padding(top = 1.dp).size(20.dp), tint = tint)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            if (detail.isNotEmpty()) {
                Text(detail, color = textMain, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            Text(text, color = textMuted, fontSize = 13.sp, lineHeight = 18.sp)
            if (action.isNotEmpty()) {
                // Zero content padding keeps the action label flush with the message text above
                // it.
                TextButton(
                    onClick = onAction,
                    modifier = Modifier.heightIn(min = 36.dp),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 0.dp),
                ) { Text(action, color = accentSoft, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/**
 * Пустое состояние: иконка или индикатор загрузки, заголовок, пояснение
 * и необязательное действие.
 */
@Composable
fun EmptyState(
    title: String,
    modifier: Modifier = Modifier,
    detail: String = "",
    icon: ImageVector = Icons.Outlined.Info,
    tone: Tone = Tone.Neutral,
    busy: Boolean = false,
    action: String = "",
    onAction: () -> Unit = {},
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(52.dp)
                .clip(CircleShape)
                .background(Color(0x0FFFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // While busy the circle shows a spinner instead of the icon, so the same layout serves
            // both loading and empty states.
            if (busy) {
                CircularProgressIndicator(Modifier.size(22.dp), color = accentSoft, strokeWidth = 2.dp)
            } else {
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = toneColor(tone))
            }
        }
        Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        if (detail.isNotEmpty()) {
            Text(detail, color = textMuted, fontSize = 13.sp, lineHeight = 19.sp, textAlign = TextAlign.Center)
        }
        // The action uses the outlined secondary style at its natural width, centred by the
        // column.
        if (action.isNotEmpty()) {
            Spacer(Modifier.height(2.dp))
            SecondaryButton(action, onAction)
        }
    }
}

/**
 * Единообразное подтверждающее/предупреждающее окно.
 * Пока [busy], окно не закрывается ни снаружи, ни кнопкой отмены.
 */
@Composable
fun AuraDialog(
    onDismiss: () -> Unit,
    title: String,
    text: String = "",
    icon: ImageVector? = null,
    tone: Tone = Tone.Info,
    confirm: String = "",
    onConfirm: () -> Unit = {},
    dismiss: String = "Отмена",
    danger: Boolean = false,
    busy: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Outside taps and back presses route through this guard, so they are ignored while busy.
    // Turning off platform width lets the card size itself: full width minus 22 dp on each side,
    // capped at 420 dp on wide screens.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 22.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(panel)
                .border(BorderStroke(1.dp, lineStrong), RoundedCornerShape(22.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (icon != null) {
                // danger overrides tone, so the icon tint matches the bad-coloured confirm button.
                val tint = if (danger) bad else toneColor(tone)
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(tint.copy(alpha = 0.12f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = tint)
                }
                Spacer(Modifier.height(2.dp))
            }
            Text(
                text = title,
                color = textMain,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 24.sp,
            )
            if (text.isNotEmpty()) {
                Text(text, color = textMuted, fontSize = 14.sp, lineHeight = 20.sp)
            }
            // Optional caller content sits between the message and the buttons and inherits the
            // column's 10 dp spacing.
            content?.let {
                it()
            }
            Spacer(Modifier.height(6.dp))
            // An empty confirm label hides the primary button, which leaves an informational
            // dialog. An empty dismiss label hides the cancel button in the same way.
            if (confirm.isNotEmpty()) {
                // busy is passed through, so the confirm button shows its spinner and ignores taps
                // until the caller clears busy.
                PrimaryButton(confirm, onConfirm, Modifier.fillMaxWidth(), busy = busy, danger = danger)
            }
            if (dismiss.isNotEmpty()) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(14.dp),
                ) { Text(dismiss, color = textMuted, fontSize = 15.sp) }
            }
        }
    }
}

/**
 * Строка-кнопка: иконка в тонированной плашке, заголовок, подзаголовок,
 * справа шеврон «дальше».
 */
@Composable
fun ChoiceRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    subtitle: String = "",
    enabled: Boolean = true,
) {
    // clickable with enabled false blocks taps and the ripple. The alpha is applied after the
    // background, border and padding, so a disabled row keeps its card surface and border at full
    // opacity while only the icon, texts and chevron fade to 45%.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(card)
            .border(BorderStroke(1.dp, line), RoundedCornerShape(14.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .alpha(if (enabled) 1f else 0.45f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(accent.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = accentSoft)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            if (subtitle.isNotEmpty()) Text(subtitle, color = textMuted, fontSize = 12.sp)
        }
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null, tint = textFaint)
    }
}

/**
 * Outlined text-field colours for every input: the same field fill in all states, and accent for
 * the cursor and focused border.
 */
@Composable
fun auraFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textMain,
    unfocusedTextColor = textMain,
    focusedContainerColor = field,
    unfocusedContainerColor = field,
    disabledContainerColor = field,
    cursorColor = accent,
    focusedBorderColor = accent,
    unfocusedBorderColor = lineStrong,
    disabledBorderColor = line,
    focusedLabelColor = accentSoft,
    unfocusedLabelColor = textMuted,
    focusedPlaceholderColor = textFaint,
    unfocusedPlaceholderColor = textFaint,
)

// ── Группированные списки действий ──────────────────

/** Строка раздела: иконка в мягкой плашке, заголовок, подзаголовок, шеврон. */
@Composable
fun ActionRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit,
    subtitle: String = "",
    danger: Boolean = false,
) {
    // danger tints the icon box and title with bad and drops the trailing chevron (see below), so
    // the row does not look like navigation.
    val tint = if (danger) bad else accentSoft
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(tint.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint) }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                color = if (danger) bad else textMain,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            if (subtitle.isNotEmpty()) {
                Text(subtitle, color = textMuted, fontSize = 12.sp)
            }
        }
        if (!danger) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = textFaint)
        }
    }
}

/** Контейнер группы: карточка с ячейками, разделёнными hairline-разделителем. */
@Composable
fun ActionGroup(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The group adds no inner padding because each ActionRow brings its own, and the rounded clip
    // trims a row's ripple to the card's corners.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(BorderStroke(1.dp, line), RoundedCornerShape(18.dp)),
    ) { content() }
}

/** Разделитель внутри группы — отступ заподлицо с текстом строки (после иконки). */
@Composable
fun GroupDivider() {
    // The 66 dp start inset equals ActionRow's 14 dp padding plus its 38 dp icon box plus its 14
    // dp spacer, so the line starts under the row titles.
    HorizontalDivider(
        modifier = Modifier.padding(start = 66.dp),
        thickness = 1.dp,
        color = line,
    )
}

/** Карточка-контейнер. */
@Composable
fun AuraCard(
    modifier: Modifier = Modifier,
    contentPadding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Unlike ActionGroup, this card pads its content (16 dp by default) and spaces children 8 dp
    // apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(card)
            .border(BorderStroke(1.dp, line), RoundedCornerShape(18.dp))
            .padding(contentPadding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/** Запуск async-действия с отловом ошибок в сообщение. */
@Composable
fun rememberRunner(onError: (String) -> Unit): (suspend () -> Unit) -> Unit {
    // The scope belongs to the caller's composition, so blocks still running are cancelled when
    // that composable leaves the screen.
    val scope = rememberCoroutineScope()
    // The returned launcher is rebuilt whenever onError changes identity, so an unremembered
    // lambda yields a new launcher on each recomposition.
    return remember(scope, onError) {
        { block ->
            scope.launch {
                try {
                    block()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Exceptions without a message fall back to toString, which includes at least
                    // the exception class name.
                    onError(e.message ?: e.toString())
                }
            }
        }
    }
}

/**
 * Returns "—" for null or empty input and day.month.year otherwise. If parsing throws, the first
 * ten characters of the input are shown as they are.
 */
fun formatDate(iso: String?): String =
    if (iso.isNullOrEmpty()) "—" else runCatching {
        // Normalises text for the Z pattern: a Z becomes +0000 and fractional seconds are removed,
        // so "…T10:15:30.123Z" becomes "…T10:15:30+0000".
        val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            .parse(iso.replace("Z", "+0000").replace(Regex("\\.\\d+"), ""))
        SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(d!!)
    }.getOrElse { iso.take(10) }

/**
 * Whole days until the given ISO moment, rounded up. Returns null for empty input or for text that
 * fails to parse, using the same normalisation as formatDate.
 */
fun daysLeft(iso: String?): Int? {
    if (iso.isNullOrEmpty()) return null
    return runCatching {
        val d = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            .parse(iso.replace("Z", "+0000").replace(Regex("\\.\\d+"), ""))
        val ms = d!!.time - System.currentTimeMillis()
        // ceil rounds a partial day up: 36 hours ahead is 1.5 days and gives 2. Past moments give
        // zero or negative counts, so 30 hours ago gives -1.
        kotlin.math.ceil(ms / (24.0 * 60 * 60 * 1000)).toInt()
    }.getOrNull()
}

/**
 * Inputs are Unix seconds, hence the multiplication by 1000. The time is shown in the device's
 * default time zone.
 */
fun timeOf(ts: Long): String =
    SimpleDateFormat("HH:mm", Locale("ru")).format(Date(ts * 1000))

/**
 * Same seconds input and default time zone; gives the day number without padding followed by the
 * full month name in Russian.
 */
fun dayOf(ts: Long): String =
    SimpleDateFormat("d MMMM", Locale("ru")).format(Date(ts * 1000))

/**
 * Whole amounts drop the fraction, so 150.0 gives "150 ₽". Other amounts get two decimals with the
 * Russian decimal comma, so 99.5 gives "99,50 ₽".
 */
fun money(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toInt()} ₽" else String.format(Locale("ru"), "%.2f ₽", value)

// ── Флаги стран ─────────────────────────────────

/** Нормализует код страны в имя файла флага из assets/flags. */
private fun flagKey(code: String): String {
    // Codes are trimmed and lowercased to match the asset file names, and "uk" and "en" are
    // rewritten to "gb" and "gb-eng" before the lookup.
    var key = code.trim().lowercase()
    if (key == "uk") key = "gb"
    else if (key == "en") key = "gb-eng"
    return key
}

/** Флаг страны в кружке. Нет файла — нейтральный глобус. */
@Composable
fun FlagIcon(code: String, size: Dp = 36.dp, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val key = flagKey(code)
    // Кэш на процесс; коды, для которых файл не открылся, запоминаются в flagMissing.
    val bmp = remember(key) {
        // remember(key) decodes once per key at this call site. An empty key or "xx" never touches
        // the assets and shows the globe.
        if (key.isEmpty() || key == "xx" || key in flagMissing) {
            null
        } else {
            // A stream that decodes to null is neither cached nor added to flagMissing, so it is
            // tried again the next time a FlagIcon for that key is composed.
            flagCache.get(key) ?: runCatching {
                context.assets.open("flags/$key.png").use { BitmapFactory.decodeStream(it) }
                    ?.asImageBitmap()?.also { flagCache.put(key, it) }
            }.getOrElse { flagMissing.add(key); null }
        }
    }
    // The circle's dark fill and faint border stay visible behind the globe fallback and at the
    // edge of a cropped flag.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(Color(0xFF1B2745))
            .border(BorderStroke(1.dp, Color(0x1FFFFFFF)), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (bmp != null) {
            // Crop scales the flag to cover the whole circle, trimming its edges. The raw code
            // serves as the description for accessibility.
            Image(
                bitmap = bmp, contentDescription = code, modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Outlined.Public, contentDescription = null,
                modifier = Modifier.size(size * 0.55f), tint = Color(0xFFA9BDF2),
            )
        }
    }
}

/**
 * Holds up to 96 decoded flags. With LruCache's default size of one per entry, a 97th distinct
 * flag evicts the least recently used one.
 */
private val flagCache = LruCache<String, ImageBitmap>(96)

/**
 * Thread-safe set backed by a ConcurrentHashMap. It is never cleared, so a key stays marked
 * missing for the life of the process.
 */
private val flagMissing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
