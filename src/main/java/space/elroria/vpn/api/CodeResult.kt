/*
 * Plain serializable record; every field has a default, so JSON missing any key still decodes.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class CodeResult(
    val type: String = "",
    val name: String = "",
    val days: Int = 0,
    val devices: Int = 0,
    val discountPercent: Int = 0,
)
