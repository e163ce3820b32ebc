package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/** The number of support replies not yet read. */
@Serializable
data class Unread(val unread: Int = 0)
