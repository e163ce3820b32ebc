package space.elroria.vpn.ui.screens

/**
 * Private, so these values can be used only within this file.
 */
private enum class Step { LOGIN, REGISTER, VERIFY, RESET, RESET_CODE }
