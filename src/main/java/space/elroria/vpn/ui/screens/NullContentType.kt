package space.elroria.vpn.ui.screens

// Default content type: every item gets null.
internal object NullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts them all under one shared content type.
     */
    override operator fun invoke(item: Any?) = null
}
