package space.elroria.vpn.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import space.elroria.vpn.api.ServerRow

// Renders one server row; the row whose tag matches the active one is shown as selected.
internal class ServerItemContent(
    private val items: List<ServerRow>,
    private val active: String,
    private val onSelect: (tag: String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items.
        val row = items[index]
        // Keyed on onSelect and row, so the click lambda is rebuilt only when either changes.
        ServerItem(
            row,
            row.server.tag == active,
            remember(onSelect, row) { { onSelect(row.server.tag) } },
        )
    }
}
