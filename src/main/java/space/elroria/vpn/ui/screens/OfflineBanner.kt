/*
 * Builds a lazy-list item showing a neutral-tone Banner that says the connection is running on
 * saved settings; it offers no action button.
 */
package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.runtime.Composable
import space.elroria.vpn.ui.Banner
import space.elroria.vpn.ui.Tone

internal fun OfflineBanner(updatedAt: Long): @Composable LazyItemScope.() -> Unit = {
    val age: String = if (updatedAt > 0) " (обновлены ${ago(updatedAt)})" else ""
    Banner(text = "Подключение работает на сохранённых настройках$age. Обновим сами, когда связь вернётся.", detail = "Нет связи с сервером AuraVPN", icon = Icons.Outlined.CloudOff, tone = Tone.Neutral)
}
