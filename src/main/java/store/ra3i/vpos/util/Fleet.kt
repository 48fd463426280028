package store.ra3i.vpos.util

import android.content.Context
import java.io.OutputStreamWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.net.Events
import store.ra3i.vpos.printing.NetworkPrinter
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterRole
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.printing.SunmiPrinter

/**
 * Check-in client for fleet monitoring. Posts the device's health
 * (printer status, today's activity) to /api/fleet/checkin and returns
 * any remote command queued for this device.
 * */
object Fleet {
    /** A command queued for this device, with its optional payload. */
    data class Command(val command: String?, val payload: String?)

    /** Epoch ms of the last check-in attempt.
     * */
    @Volatile
    var lastCheckinAt: Long = 0L
        private set

    /** True/false = printer reachable; null = no printer / not applicable. */
    @Volatile
    var lastPrinterOnline: Boolean? = null
        private set

    // ─── Connection diagnostics ─────────
    /** Round-trip time of the last check-in, in ms; -1 if the last one failed. */
    @Volatile
    var lastLatencyMs: Long = -1L
        private set

    /** Epoch ms of the last successful check-in (0 if none). */
    @Volatile
    var lastSuccessAt: Long = 0L
        private set

    /** Failed check-ins since the last success. */
    @Volatile
    var consecutiveFailures: Int = 0
        private set

    // Ring buffer of the last 30 check-in latencies (ms; MIN = empty slot).
    private val latencyRing = LongArray(30) { Long.MIN_VALUE }
    /**
     * Index of the next slot to write. Once the ring is full, this is also the oldest sample.
     */
    private var ringHead = 0

    /** One-shot: make the next check-in open a fresh socket. */
    @Volatile
    private var freshNext = false

    /** Arm a fresh-connection check-in — see [freshNext]. */
    fun armFreshConnections() { freshNext = true }

    /** Should Net.open use a NON-persistent (fresh-socket) connection? True
        while armed (one-shot, consumed by a successful check-in) or after
        two or more failed check-ins in a row. */
    fun wantsFresh(): Boolean = freshNext || consecutiveFailures >= 2

    /**
     * Synchronized with latencySamples, so a snapshot never sees a slot written but the head not
     * yet advanced.
     */
    @Synchronized
    private fun recordLatency(ms: Long) {
        latencyRing[ringHead] = ms
        // After slot 29 the head wraps to 0, overwriting the oldest sample.
        ringHead = (ringHead + 1) % latencyRing.size
    }

    /** The last samples, oldest → newest (failures recorded as -1). */
    @Synchronized
    fun latencySamples(): List<Long> =
        MutableList(latencyRing.size) { latencyRing[(ringHead + it) % latencyRing.size] }
            .filter { it != Long.MIN_VALUE }

    /**
     * Send a heartbeat. Returns the remote command queued for this device;
     * both fields are null when there is none, there is no server, or the
     * network call failed. Runs on IO.
     * */
    suspend fun checkin(ctx: Context): Command = withContext(Dispatchers.IO) {
        val p = Prefs.get(ctx)
        val printer = PrinterManager.get(ctx).active(PrinterRole.INVOICE)
        val ok: Boolean = when (printer?.type) {
            null -> false
            PrinterType.NETWORK -> NetworkPrinter.ping(printer!!.ip, printer.port, 1000)
            PrinterType.SUNMI -> SunmiPrinter.isConnected()
            else -> true // other printer types: assume healthy
        }
        // Null only when there is no invoice printer, so "none" can be told apart from "offline".
        // The body below still sends false in that case.
        lastPrinterOnline = if (printer == null) null else ok
        lastCheckinAt = System.currentTimeMillis()

        val body = JSONObject()
            .put("device_id", DeviceId.get(ctx))
            .put("name", p.deviceName)
            .put("branch", p.branchTag)
            .put("version", BuildConfig.VERSION_NAME)
            .put("build", BuildConfig.VERSION_CODE)
            .put("printer_ip", printer?.ip ?: "")
            .put("printer_online", ok)
            .put("invoices", p.invoicesToday)
            .put("prints", p.printsToday)
            .toString()

        // With no usable server origin, no request is made. The printer status and lastCheckinAt
        // above are still updated, and the failure count is left unchanged.
        val base = Events.origin(p.serverUrl) ?: return@withContext Command(null, null)
        try {
            // Latency timer spans the request and reading the body —
            // the device's end-to-end heartbeat round-trip.
            val t0 = System.currentTimeMillis()
            // The flag is read before the request. After two failures in a row, every attempt uses
            // a fresh socket until one succeeds.
            val conn = Net.open(ctx, "$base/api/fleet/checkin", forceFresh = wantsFresh())
            conn.requestMethod = "POST"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("X-VPOS-Device", DeviceId.get(ctx))
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(body) }
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            lastLatencyMs = System.currentTimeMillis() - t0
            recordLatency(lastLatencyMs)
            // These success updates run before the body is parsed. A body that is not JSON throws
            // into the catch, which then also records a failure.
            consecutiveFailures = 0
            freshNext = false // the fresh-socket one-shot has been consumed by a success
            lastSuccessAt = System.currentTimeMillis()
            val json = JSONObject(resp)
            // Persist the issued device token, and the event cursor if none
            // is stored yet.
            val issued = json.optString("token", "").ifBlank { null }
            if (issued != null) p.deviceToken = issued
            // The server cursor only seeds an empty cursor, so it never rewinds a cursor that has
            // already advanced.
            if (p.lastEventId == 0L) {
                val cursor = json.optLong("event_cursor", 0)
                if (cursor > 0) p.lastEventId = cursor
            }
            Command(
                json.optString("command", "").ifBlank { null },
                json.optString("payload", "").ifBlank { null },
            )
        } catch (e: Exception) {
            // A failure is stored as -1, not as the empty-slot marker, so it still appears in
            // latencySamples.
            lastLatencyMs = -1L // mark the failure in the ring
            recordLatency(-1L)
            // The cap keeps the counter from wrapping negative, which would switch off the
            // wantsFresh rule.
            if (consecutiveFailures < Int.MAX_VALUE) consecutiveFailures++
            Command(null, null)
        }
    }
}
