/*
 * Holds one printer's settings: connection type, network endpoint or address, role and paper
 * width.
 */
package store.ra3i.vpos.printing

import store.ra3i.vpos.BuildConfig

/**
 * Only id is immutable; the defaults describe a network invoice printer.
 */
data class Printer(
    val id: String,
    var name: String,
    var type: PrinterType = PrinterType.NETWORK,
    var ip: String = "",
    var port: Int = BuildConfig.DEFAULT_PRINTER_PORT,
    var address: String = "",
    var role: String = PrinterRole.INVOICE,
    var paperWidth: Int = 80
)
