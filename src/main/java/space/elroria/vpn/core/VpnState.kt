package space.elroria.vpn.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Process-wide connection state, exposed as flows.
 */
object VpnState {
    private val _status = MutableStateFlow(VpnStatus.DISCONNECTED)
    val status: StateFlow<VpnStatus> = _status

    /** Epoch millis when the current session became CONNECTED; 0 when down. */
    private val _since = MutableStateFlow(0L)
    val since: StateFlow<Long> = _since

    /** Last error message. */
    private val _error = MutableStateFlow("")
    val error: StateFlow<String> = _error

    /**
     * One-shot notification emitted on every failure, separate from the
     * retained `error` state, which later status changes clear.
     */
    private val _errors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    /**
     * tryEmit never suspends. It fails once 8 events are waiting on slow collectors, and events
     * emitted with no collector are lost.
     */
    val errors: SharedFlow<String> = _errors

    /** The tag passed to the current connection attempt. */
    private val _server = MutableStateFlow("")
    val server: StateFlow<String> = _server

    /**
     * CONNECTING counts as up, so an attempt still in progress is treated as active.
     */
    val isUp: Boolean get() = _status.value == VpnStatus.CONNECTED ||
        _status.value == VpnStatus.CONNECTING

    /**
     * Server and error are set before the status, so collectors reacting to CONNECTING never see a
     * stale error.
     */
    fun connecting(tag: String) {
        _server.value = tag
        _error.value = ""
        _status.value = VpnStatus.CONNECTING
    }

    /**
     * Timestamp is set before the status, so collectors reacting to CONNECTED read the new session
     * start.
     */
    fun connected() {
        _since.value = System.currentTimeMillis()
        _status.value = VpnStatus.CONNECTED
    }

    fun disconnected() {
        _since.value = 0L
        _status.value = VpnStatus.DISCONNECTED
    }

    /**
     * True for the texts that only mean the server list is not there yet (a new subscription is
     * still being set up): worth a short wait rather than a failure.
     */
    fun isPausable(text: String): Boolean = text == "Нет доступных серверов" || text == "В подписке нет серверов"

    fun failed(message: String) {
        _error.value = message
        _since.value = 0L
        _status.value = VpnStatus.ERROR
        // One-shot event that a later state reset can't swallow.
        _errors.tryEmit(message)
    }
}
