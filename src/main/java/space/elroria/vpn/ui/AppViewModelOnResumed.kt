package space.elroria.vpn.ui

/**
 * On returning to the foreground: reload the server list if the last known
 * server state is older than [refreshHours], or if the app was offline.
 *
 * When signed in, also refresh the user profile and, unless a payment poller
 * is already running, resume any pending payment.
 */
internal suspend fun AppViewModel.onResumed(now: Long) {
    // Hours to milliseconds: refreshHours = 6 gives 21,600,000 ms. A state exactly at the limit
    // still counts as fresh.
    val stale = now - _updatedAt.value > refreshHours * 3_600_000L
    if (_offline.value || stale) loadServers(manual = true)
    if (!_signedIn.value) return
    loadUser()
    // Don't start a second poller while one is still active.
    if (paymentJob?.isActive != true) resumePendingPayment()
}
