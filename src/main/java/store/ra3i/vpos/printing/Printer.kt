package store.ra3i.vpos.printing

/**
 * Defaults describe a network printer on port 9100 in the invoice role.
 */
data class Printer(
    val id: String,
    var name: String,
    var type: PrinterType = PrinterType.NETWORK,
    var ip: String = "",
    var port: Int = 9100,
    var address: String = "",
    var role: String = "invoice",
    var paperWidth: Int = 80
)
