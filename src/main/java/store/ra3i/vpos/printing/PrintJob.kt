package store.ra3i.vpos.printing

/** A print job stored for later delivery when its printer was unreachable. */
data class PrintJob(
    val id: String,
    val type: PrinterType,
    val ip: String,
    val port: Int,
    val address: String,
    val role: String,
    val dataB64: String,
    val createdAt: Long,
)
