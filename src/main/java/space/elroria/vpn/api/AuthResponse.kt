/*
 * Serializable authentication reply whose fields all have defaults, so missing keys still decode.
 */
package space.elroria.vpn.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String? = null,
    val needsVerification: Boolean = false,
    val email: String? = null,
    val reason: String = "",
)
