package store.ra3i.vpos.ui

/**
 * Snapshot of the network + printer + queue + print history shown by the
 * health dialog.
 */
data class Snap(
    val net: String,       // connection type
    val ip: String,        // local IP
    val ms: Long?,         // server latency in ms (null = not measured)
    val printer: Boolean?, // active printer reachable (null = no active printer)
    val queued: Int,       // remaining queued jobs
    val log: List<String>, // up to 5 recent print jobs, newest first
)
