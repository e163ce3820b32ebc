/*
 * Renders a scrollable "more" menu: a profile header card, then a card that lists six fixed
 * destinations. Each tap goes out through onOpen as a route string: "profile" for the header, or
 * the item's own route for a list row. Navigation is left to the caller, and the only state the
 * screen keeps is its scroll position. The header's name, avatar and subtitle come from user and
 * isGuest, and a null user with isGuest false is shown as still loading.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.Groups
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import space.elroria.vpn.api.User
import space.elroria.vpn.ui.daysLeft
import space.elroria.vpn.ui.formatDate
import space.elroria.vpn.ui.theme.accent
import space.elroria.vpn.ui.theme.accentSoft
import space.elroria.vpn.ui.theme.card
import space.elroria.vpn.ui.theme.line
import space.elroria.vpn.ui.theme.textFaint
import space.elroria.vpn.ui.theme.textMain
import space.elroria.vpn.ui.theme.textMuted

// Фиксированный список пунктов без нумерации.
// Каждая строка = своё меню по своему маршруту.
private data class MoreItem(
    val route: String,
    val icon: ImageVector,
    val title: String,
    val sub: String,
)

/**
 * The caller passes user as null while the account is not yet known, and sets isGuest for
 * link-subscription sessions, which have no account data.
 */
@Composable
fun MoreScreen(
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    user: User? = null,
    isGuest: Boolean = false,
) {
    /**
     * This list builds the rows in display order, and each route string goes to onOpen unchanged.
     * The list is not remembered, so it is rebuilt on every recomposition.
     */
    val items = listOf(
        MoreItem("linkbot", Icons.AutoMirrored.Rounded.Send,
            "Подписка из Telegram-бота", "Перенести подписку из бота в приложение"),
        MoreItem("codes",   Icons.Rounded.CardGiftcard,
            "Промокод или подарок", "Активация кодов и ваши подарки"),
        MoreItem("referral", Icons.Rounded.Groups,
            "Реферальная программа", "Ссылка, начисления и вывод денег"),
        MoreItem("devices", Icons.Rounded.Devices,
            "Мои устройства", "Список и отвязка лишних"),
        MoreItem("security", Icons.Rounded.Shield,
            "Безопасность аккаунта", "Как защищён аккаунт и кто в него входил"),
        MoreItem("info",    Icons.Rounded.Info,
            "О приложении", "Версия, обновления, настройки, вопросы"),
    )

    // Строка статуса под именем.
    val displayName = user?.name?.takeIf { it.isNotBlank() } ?: if (isGuest) "Гость" else "Профиль"
    /**
     * When user is null this receives null; the result is only read in the active-subscription
     * branch below.
     */
    val remainingDays = daysLeft(user?.subscriptionUntil)
    /**
     * Branch order matters: a guest never shows "loading" even while user is null, and the null
     * check must come before user.isActive.
     */
    val subtitle = when {
        isGuest -> "Подключение по ссылке-подписке"
        user == null -> "Загружаем…"
        // A null day count does not block the active label, but zero or fewer days shows
        // "inactive" even when isActive is true.
        user.isActive && (remainingDays == null || remainingDays > 0) ->
            "Подписка до ${formatDate(user.subscriptionUntil)}"
        else -> "Подписка неактивна"
    }

    /**
     * verticalScroll comes before padding, so the 16dp inset scrolls with the content; spacedBy
     * puts 12dp between the header card and the list card.
     */
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Шапка-профиль — ведёт на экран профиля.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(card)
                .border(1.dp, line, RoundedCornerShape(18.dp))
                .clickable { onOpen("profile") }
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Circular 46dp avatar with the accent colour at 16% alpha, the first argument of
            // Color.copy.
            Box(
                Modifier.size(46.dp).clip(CircleShape).background(accent.copy(0.16f)),
                contentAlignment = Alignment.Center,
            ) {
                // This tests the user's own name, not displayName, so the "Гость" and "Профиль"
                // fallbacks never become a letter. When it is true, displayName is that non-blank
                // name, so first() always has a character to take.
                if (user?.name?.isNotBlank() == true) {
                    // Инициал имени.
                    Text(
                        displayName.first().toString().uppercase(),
                        color = accentSoft,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    // Гость / аккаунт ещё грузится — иконка вместо буквы.
                    Icon(Icons.Rounded.Person, null, Modifier.size(24.dp), tint = accentSoft)
                }
            }
            // Gap between the avatar and the text column.
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text all leftover width, so the arrow stays at the right edge
            // and the text is the part that gets cut.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // One line only, so a long name ends in an ellipsis instead of making the header
                // taller.
                Text(displayName,
                    color = textMain, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle is also limited to one line; a long formatted date is cut with an
                // ellipsis.
                Text(subtitle,
                    color = textMuted, fontSize = 12.5.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Decorative arrow with no content description; the whole Row is the click target.
            Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = textFaint)
        }

        // Список пунктов — каждый ведёт по своему маршруту.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(card)
                .border(1.dp, line, RoundedCornerShape(18.dp)),
        ) {
            // A divider is drawn before every row except the first, so n items get n − 1 dividers,
            // which is five for the six items here.
            items.forEachIndexed { index, item ->
                if (index > 0) {
                    // The 66dp start inset equals 14dp row padding + 38dp icon tile + 14dp spacer,
                    // so the line starts under the text column and not under the icons.
                    HorizontalDivider(
                        modifier = Modifier.padding(start = 66.dp),
                        thickness = 1.dp,
                        color = line,
                    )
                }
                // clickable comes before padding, so the padded area is also tappable; the ripple
                // is rounded only by the parent Column's clip.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { onOpen(item.route) }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 38dp rounded tile with the accent at 13% alpha, slightly fainter than the
                    // avatar's 16%.
                    Box(
                        Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(accent.copy(0.13f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The item icon has no content description; the title text next to it
                        // carries the meaning.
                        Icon(item.icon, null, Modifier.size(20.dp), tint = accentSoft)
                    }
                    // Same 14dp gap as in the header, which keeps the divider inset arithmetic
                    // valid.
                    Spacer(Modifier.width(14.dp))
                    // Like the header, the weighted column pushes the trailing arrow to the right
                    // edge.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Unlike the header, title and subtitle set no maxLines, so long strings
                        // wrap and make the row taller.
                        Text(item.title, color = textMain, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Text(item.sub, color = textMuted, fontSize = 12.sp)
                    }
                    // Decorative arrow; taps are handled by the Row's clickable.
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = textFaint)
                }
            }
        }
    }
}
