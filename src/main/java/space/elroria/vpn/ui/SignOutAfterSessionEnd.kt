package space.elroria.vpn.ui

/** Сессия завершена — выходим и просим войти заново. */
internal suspend fun AppViewModel.signOutAfterSessionEnd() {
    // The text tells the user why they must sign in again.
    signOut("Сессия завершена — войдите заново")
}
