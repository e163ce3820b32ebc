package space.elroria.vpn.core

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import space.elroria.vpn.api.Server

/**
 * Multi-protocol latency prober:
 *  - UDP: system ICMP via `/system/bin/ping`, falling back to a TCP handshake on port 443.
 *  - Everything else: TCP-handshake RTT.
 *  - Bounded concurrency (8).
 *  - Time output never `0` for a successful probe.
 */
object Ping {

    /**
     * Matches both "time=12.3 ms" and "time<1 ms".
     */
    private val TIME = Regex("""time[=<]\s*([\d.]+)\s*ms""", RegexOption.IGNORE_CASE)
    // Hostname/IP pattern — only used to refuse obviously malformed targets.
    private val HOST = Regex("""^\w[\w.:-]*$""")

    /** TCP-handshake latency. Null on connect-fail. */
    suspend fun tcp(host: String, port: Int, timeoutMs: Int = 2000): Int? = withContext(Dispatchers.IO) {
        if (host.isBlank() || port <= 0) return@withContext null
        // InetSocketAddress resolves names when built, so DNS lookup time is counted.
        val t0 = System.nanoTime()
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            ((System.nanoTime() - t0) / 1_000_000).toInt().coerceAtLeast(1)
        } catch (_: Exception) { null }
    }

    /** System ICMP via the OS ping binary. Null on timeout, failure or unparsable output. */
    suspend fun icmp(host: String, timeoutSec: Int = 2): Int? = withContext(Dispatchers.IO) {
        // A leading character must be a word character, so a host starting with '-' is refused and
        // can't be read as a ping option.
        if (!HOST.matches(host)) return@withContext null
        val bin = if (host.contains(':')) "/system/bin/ping6" else "/system/bin/ping"
        var p: Process? = null
        try {
            p = ProcessBuilder(bin, "-c", "1", "-W", timeoutSec.toString(), host)
                .redirectErrorStream(true).start()
            // Allow two seconds beyond ping's own -W deadline before giving up; on overrun this
            // returns null and finally kills the process.
            if (!p.waitFor(timeoutSec + 2L, TimeUnit.SECONDS)) return@withContext null
            val out = p.inputStream.bufferedReader().use { it.readText() }
            // Rounding can give 0 (0.4 ms becomes 0), so the result is raised to 1 to keep success
            // distinct from zero.
            TIME.find(out)?.groupValues?.get(1)?.toDoubleOrNull()?.let { Math.round(it).toInt().coerceAtLeast(1) }
        } catch (_: Exception) { null } finally { p?.destroy() }
    }

    /** Pick the method for the transport: ICMP (then TCP on 443) for UDP, TCP on the server port otherwise. */
    suspend fun one(server: Server): Int? =
        if (server.transport == "udp") icmp(server.address) ?: tcp(server.address, 443)
        else tcp(server.address, server.port)

    /** Parallel run with bounded concurrency, reporting `(tag, ms)` as each finishes. */
    suspend fun all(servers: List<Server>, onOne: (String, Int?) -> Unit) = coroutineScope {
        // At most 8 probes run at once; onOne is called after the permit is released.
        val gate = Semaphore(8)
        servers.filter { it.address.isNotBlank() }.map { s ->
            async { val ms = gate.withPermit { one(s) }; onOne(s.tag, ms) }
        }.awaitAll()
    }
}
