package space.elroria.vpn.ui.screens

import space.elroria.vpn.api.ServerRow

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeLookup(
    private val contentType: (ServerRow) -> Any?,
    private val items: List<ServerRow>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int) = contentType(items[index])
}
