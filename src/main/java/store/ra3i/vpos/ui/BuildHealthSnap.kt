package store.ra3i.vpos.ui

import android.text.format.DateFormat

import store.ra3i.vpos.net.Events
import store.ra3i.vpos.printing.NetworkPrinter
import store.ra3i.vpos.printing.PrintHistory
import store.ra3i.vpos.printing.PrintQueue
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterRole
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.printing.SunmiPrinter
import store.ra3i.vpos.util.NetUtil

/**
 * Build the Health snapshot: server latency, active printer reachability, queue, and
 * the 5 most-recent print jobs.
 */
internal suspend fun buildHealthSnap(activity: MainActivity): Snap {
    val origin = Events.origin(activity.prefs.serverUrl)
    // Without an origin for the server URL, latency is not measured.
    val ms = if (origin == null) null else NetUtil.serverLatencyMs(origin)
    // Null when no invoice printer is active, which leaves the snapshot's printer field null
    // rather than false.
    val active = PrinterManager.get(activity).active(PrinterRole.INVOICE)
    val reachable: Boolean? = active?.let {
        when (it.type) {
            PrinterType.NETWORK -> NetworkPrinter.ping(it.ip, it.port, 1500)
            PrinterType.SUNMI -> SunmiPrinter.isConnected()
            // Other printer types are not probed and count as reachable.
            else -> true
        }
    }
    // The 5 most recent jobs, newest first.
    val recent = PrintHistory.all().sortedByDescending { it.at }.take(MainActivity.HEALTH_LOG_ROWS)
    val log = recent.map { e ->
        val mark = if (e.ok) "✓" else "✗"
        // Only hour and minute are kept, so a line reads like "✓  14:05  role  target".
        val time = DateFormat.format("HH:mm", e.at)
        "$mark  $time  ${e.role}  ${e.target}"
    }
    // Argument order follows Snap: connection type, IP, latency, reachability, queue size, log.
    return Snap(NetUtil.connectionType(activity), NetUtil.localIp(activity), ms, reachable, PrintQueue.size(), log)
}
