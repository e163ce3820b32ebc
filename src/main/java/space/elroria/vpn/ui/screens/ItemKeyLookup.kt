package space.elroria.vpn.ui.screens

import space.elroria.vpn.api.ServerRow

// Maps a list index to the key of the item at that index.
internal class ItemKeyLookup(
    private val key: (ServerRow) -> Any,
    private val items: List<ServerRow>,
) : (Int) -> Any {
    /**
     * Index must be within items. Compose lazy lists reject duplicate keys, so key must be unique
     * per row.
     */
    override operator fun invoke(index: Int) = key(items[index])
}
