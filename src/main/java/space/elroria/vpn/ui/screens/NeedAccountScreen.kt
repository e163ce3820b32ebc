package space.elroria.vpn.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import space.elroria.vpn.ui.EmptyState
import space.elroria.vpn.ui.Tone

/**
 * Shown to a guest on a route that needs an account; the action leaves guest mode for the sign-in
 * screen.
 */
@Composable
fun NeedAccountScreen(title: String, onCreateAccount: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyState(
            title,
            detail = "Этот раздел доступен с аккаунтом. Вы подключены по ссылке-подписке — создайте аккаунт или войдите.",
            icon = Icons.Outlined.Lock,
            tone = Tone.Info,
            action = "Создать аккаунт",
            onAction = onCreateAccount,
        )
    }
}
