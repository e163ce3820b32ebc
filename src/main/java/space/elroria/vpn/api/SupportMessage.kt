package space.elroria.vpn.api

import kotlinx.serialization.Serializable

/** A message in the support chat. */
@Serializable data class SupportMessage(val id: Int = 0, val from: String = "me", val text: String = "", val ts: Long = 0, val image: String = "")
