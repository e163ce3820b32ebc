/*
 * Renders the account profile screen from a nullable User, with each displayed field falling back
 * to zero or a placeholder when the user is absent. ProfileScreen keeps boolean flags that open
 * the logout, sign-out-everywhere and password dialogs, which are drawn after the scrolling Column
 * so they appear over it. Navigation, refresh and messages go through the caller's callbacks. The
 * sign-out-everywhere and password-change paths call Api inside a runner block and finish by
 * calling onLogout. PasswordDialog owns its own field state and validates the new password locally
 * before calling Api.
 */
package space.elroria.vpn.ui.screens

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
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Password
import androidx.compose.material.icons.outlined.PhonelinkErase
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import space.elroria.vpn.api.Api
import space.elroria.vpn.api.User
import space.elroria.vpn.ui.AuraCard
import space.elroria.vpn.ui.AuraDialog
import space.elroria.vpn.ui.ActionGroup
import space.elroria.vpn.ui.StatCard
import space.elroria.vpn.ui.WideButton
import space.elroria.vpn.ui.auraFieldColors
import space.elroria.vpn.ui.daysLeft
import space.elroria.vpn.ui.formatDate
import space.elroria.vpn.ui.money
import space.elroria.vpn.ui.rememberRunner

/**
 * Профиль — центр аккаунта: сколько осталось дней, сколько
 * устройств занято, баланс, и три действия — устройства, смена пароля,
 * выход везде.
 */
@Composable
fun ProfileScreen(
    user: User?,
    onRefresh: () -> Unit,
    onLogout: (message: String) -> Unit,
    onOpenShop: () -> Unit,
    onOpenDevices: () -> Unit,
    onMessage: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each of these flags is read by one of the if-blocks after the Column. Setting a flag back to
    // false in the dialog callbacks is what closes that dialog.
    var showPassword by remember { mutableStateOf(false) }
    var showAllDevices by remember { mutableStateOf(false) }
    var showLogout by remember { mutableStateOf(false) }
    var showCdnInfo by remember { mutableStateOf(false) }
    var cdnNote by remember { mutableStateOf("") }

    // This runner is shared with ProfileInfoContent and the sign-out-everywhere dialog; messages
    // it produces are forwarded to onMessage.
    val runner = rememberRunner(onMessage)
    // A null user passes null here, so days is whatever daysLeft returns for a missing date.
    val days = daysLeft(user?.subscriptionUntil)
    // Counts as active only if isActive is true and the end date is either absent or still
    // ahead. A days value of 0 already counts as lapsed, so the shop button then reads "Купить".
    val active = user?.isActive == true && (days == null || days > 0)

    // Padding comes after verticalScroll, so the 16dp inset belongs to the scrolled content rather
    // than shrinking the viewport.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AuraCard {
            ProfileInfoContent(
                user = user,
                active = active,
                showCdnInfo = showCdnInfo,
                cdnNote = cdnNote,
                onMessage = onMessage,
                runner = runner,
                onRefresh = onRefresh,
            )
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            StatCard(
                title = "Подписка до",
                value = formatDate(user?.subscriptionUntil),
                caption = when {
                    // The caption has three cases. Null days means no subscription. A positive
                    // value shows the count, for example 3 gives "Осталось 3 дн.". Zero or a
                    // negative value falls through to "Срок истёк".
                    days == null -> "Нет подписки"
                    days > 0 -> "Осталось $days дн."
                    else -> "Срок истёк"
                },
                modifier = Modifier.weight(1f),
            )
            // With no user both counts default to 0, so the card reads "0 из 0" with a zero used
            // and limit.
            StatCard(
                title = "Устройства",
                value = "${user?.devicesUsed ?: 0} из ${user?.devicesLimit ?: 0}",
                used = (user?.devicesUsed ?: 0).toDouble(),
                limit = (user?.devicesLimit ?: 0).toDouble(),
                modifier = Modifier.weight(1f),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // The caption switches on cdnBlocked alone, independent of how the used and limit
            // figures compare.
            StatCard(
                title = "Обход белых списков",
                value = "${user?.cdnUsedGb ?: 0.0} / ${user?.cdnLimitGb ?: 0.0} ГБ",
                caption = if (user?.cdnBlocked == true) "Исчерпан — докупите в магазине"
                       else "Когда на мобильном работают только ВК и Госуслуги",
                used = user?.cdnUsedGb ?: 0.0,
                limit = user?.cdnLimitGb ?: 0.0,
                modifier = Modifier.weight(1f),
            )
            StatCard(
                title = "Баланс",
                value = money(user?.balance ?: 0.0),
                caption = "Можно оплатить подписку",
                modifier = Modifier.weight(1f),
            )
        }
        // The trial traffic card appears only when trafficLimitGb is above zero. A null user or a
        // limit of 0 hides it entirely.
        if ((user?.trafficLimitGb ?: 0.0) > 0) {
            StatCard(
                title = "Трафик пробного периода",
                value = "${user?.trafficUsedGb ?: 0.0} / ${user?.trafficLimitGb ?: 0.0} ГБ",
                caption = "На платной подписке трафик безлимитный",
                used = user?.trafficUsedGb ?: 0.0,
                limit = user?.trafficLimitGb ?: 0.0,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        StatCard(
            title = "Трафик за всё время",
            value = "${user?.lifetimeTrafficGb ?: 0.0} ГБ",
            caption = "Приглашено друзей: ${user?.referralInvited ?: 0} · заработано ${money(user?.referralEarned ?: 0.0)}",
            modifier = Modifier.fillMaxWidth(),
        )

        // The label follows active, so an expired or inactive account sees the buy wording while
        // the click target stays the same.
        WideButton(
            if (active) "Продлить подписку" else "Купить подписку",
            onClick = onOpenShop,
        )

        ActionGroup {
            ProfileActions(
                onOpenDevices = onOpenDevices,
                onOpenPassword = { showPassword = true },
                onAskAllDevices = { showAllDevices = true },
            )
        }

        ActionGroup {
            ProfileLogoutAction(onClick = { showLogout = true })
        }

        Spacer(Modifier.height(8.dp))
    }

    // The confirm handler clears the flag before calling onLogout with an empty string, meaning no
    // extra message accompanies a plain logout.
    if (showLogout) AuraDialog(
        icon = Icons.AutoMirrored.Outlined.Logout,
        title = "Выйти из аккаунта?",
        text = "VPN на этом устройстве отключится. Войти снова можно в любой момент по почте и паролю.",
        confirm = "Выйти",
        danger = true,
        onConfirm = {
            showLogout = false
            onLogout("")
        },
        onDismiss = { showLogout = false },
    )

    // The dialog closes as soon as confirm is pressed, and the revoke call runs afterwards inside
    // the runner.
    if (showAllDevices) AuraDialog(
        icon = Icons.Outlined.PhonelinkErase,
        title = "Выйти на всех устройствах?",
        text = "Вход будет сброшен везде, включая это устройство: на телефоне, компьютере и всюду, " +
            "где вы входили. Пароль останется прежним.",
        confirm = "Выйти везде",
        danger = true,
        onConfirm = {
            showAllDevices = false
            runner {
                // onLogout sits after revokeSessions in the same block, so it is reached only if
                // revokeSessions returns without throwing.
                Api.revokeSessions()
                onLogout("")
            }
        },
        onDismiss = { showAllDevices = false },
    )

    // On success the dialog is hidden and the user is logged out with a message explaining that
    // sessions elsewhere were reset too.
    if (showPassword) PasswordDialog(
        onDismiss = { showPassword = false },
        onMessage = onMessage,
        onSaved = {
            showPassword = false
            onLogout("Пароль изменён. Войдите с новым паролем — на других устройствах вход тоже сброшен")
        },
    )
}

/**
 * Modal for changing the password. Its three text fields live in local state, and busy marks a
 * request in flight. Validation failures report through onMessage without contacting the server.
 */
@Composable
private fun PasswordDialog(
    onDismiss: () -> Unit,
    onMessage: (String) -> Unit,
    onSaved: () -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The error callback clears busy before forwarding the text, so whenever the runner reports a
    // message the dialog leaves its busy state and can be confirmed again.
    val runner = rememberRunner { busy = false; onMessage(it) }

    AuraDialog(
        icon = Icons.Outlined.Password,
        title = "Смена пароля",
        text = "После смены пароля вход будет сброшен на всех устройствах — " +
            "и на телефоне, и на компьютере.",
        confirm = "Сохранить",
        busy = busy,
        onConfirm = {
            when {
                // Length is checked before equality. New and repeat both "abc" produce only the
                // length message, while "abcdefgh" against "abcdefgX" produces the mismatch
                // message. The current password is not checked locally.
                new.length < 8 -> onMessage("Пароль — минимум 8 символов")
                new != repeat -> onMessage("Пароли не совпадают")
                else -> {
                    // busy is set only once both checks pass, just before the request starts.
                    busy = true
                    runner {
                        // onSaved follows changePassword in the same block, so the dialog closes
                        // and logout happens only after that call returns without throwing.
                        Api.changePassword(current, new)
                        onSaved()
                    }
                }
            }
        },
        onDismiss = onDismiss,
    ) {
        // Each Triple holds a label, the current value and a setter that writes back to the
        // matching state variable. They are destructured so one loop builds three identical masked
        // single-line fields.
        listOf(
            Triple("Текущий пароль", current) { v: String -> current = v },
            Triple("Новый пароль", new) { v: String -> new = v },
            Triple("Повторите новый", repeat) { v: String -> repeat = v },
        ).forEach { (label, value, set) ->
            OutlinedTextField(
                value = value,
                onValueChange = set,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(label) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                colors = auraFieldColors(),
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}
