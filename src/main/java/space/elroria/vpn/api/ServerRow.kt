package space.elroria.vpn.api

/** A server paired with its ping; null when not known. */
data class ServerRow(val server: Server, val ping: Int? = null)
