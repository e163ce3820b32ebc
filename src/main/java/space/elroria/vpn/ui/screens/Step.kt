package space.elroria.vpn.ui.screens

/**
 * The steps of AuthScreen's flow; internal, so AuthScreen.kt can use them.
 */
internal enum class Step { LOGIN, REGISTER, VERIFY, RESET, RESET_CODE }
