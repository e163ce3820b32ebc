package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.runtime.Composable
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.Tone

/**
 * Passes only the text and no bold title. Uses the Info tone, and the button calls onCreateAccount.
 */
internal fun CreateAccountBanner(onCreateAccount: () -> Unit): @Composable LazyItemScope.() -> Unit = {
    Banner(text = "Вы подключены по ссылке-подписке. С аккаунтом можно покупать подписку, писать в поддержку и получать бонусы.", icon = Icons.Outlined.Link, tone = Tone.Info, action = "Создать аккаунт", onAction = onCreateAccount)
}
