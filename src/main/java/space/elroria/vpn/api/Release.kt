/*
 * Serializable release record; every field has a default, so missing keys decode to empty or
 * false.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val version: String = "",
    val url: String = "",
    val notes: List<String> = emptyList(),
    val critical: Boolean = false,
)
