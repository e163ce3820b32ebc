/*
 * Exception carrying a numeric code (default 0) and an error-code string.
 */
package space.elroria.vpn.api

class ApiException(
    message: String,
    val code: Int = 0,
    val errorCode: String = "",
) : Exception(message)
