package store.ra3i.vpos.printing

/** a recorded print attempt. */
data class HistoryEntry(
    val id: String,
    val role: String,
    val target: String,
    val ok: Boolean,
    val dataB64: String,     // base64 data
    val at: Long
)
