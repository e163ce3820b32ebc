/*
 * Picks one placeholder for the server list from the loading flag and the error fields, checking
 * them in a fixed priority. Loading comes before any error. Two known error codes get their own
 * message and action. Any other non-empty message gets a generic retry, and no error at all gets
 * an idle message. The two callbacks are only handed on to the action buttons.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable

import space.elroria.vpn.ui.EmptyState
import space.elroria.vpn.ui.Tone

// Placeholder shown in the server list while it is loading, failed or empty.
internal class ServerListEmptyContent(
    private val loading: Boolean,
    private val listErrorCode: String?,
    private val listError: String,
    private val onOpenDevices: () -> Unit,
    private val onRefresh: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The first true condition wins, so a leftover error stays hidden while loading is true.
        when {
            loading -> EmptyState(
                title = "Загружаем серверы…",
                busy = true,
            )
            // The code is checked before listError, so "device_limit" with an empty message still
            // shows this state, and its button opens devices instead of refreshing.
            listErrorCode == "device_limit" -> EmptyState(
                title = "Все места для устройств заняты",
                detail = listError,
                icon = Icons.Outlined.Devices,
                tone = Tone.Warn,
                action = "Открыть устройства",
                onAction = onOpenDevices,
            )
            listErrorCode == "offline" -> EmptyState(
                title = "Сервер AuraVPN недоступен",
                detail = listError,
                icon = Icons.Outlined.CloudOff,
                action = "Проверить сейчас",
                onAction = onRefresh,
            )
            // A null or unrecognised code lands here only when a message exists. For example, code
            // "timeout" with message "x" shows this state, but the same code with an empty message
            // falls through to else.
            listError.isNotEmpty() -> EmptyState(
                title = "Не удалось загрузить серверы",
                detail = listError,
                icon = Icons.Outlined.ErrorOutline,
                tone = Tone.Bad,
                action = "Повторить",
                onAction = onRefresh,
            )
            else -> EmptyState(
                title = "Серверов пока нет",
                detail = "Обновите подписку чуть позже.",
            )
        }
    }
}
