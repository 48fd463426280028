/*
 * Builds a network-type Printer for a discovered IP, named "Network " plus that IP, using the
 * activity's current paper width; each call fetches a new id from pm.newId().
 */
package store.ra3i.vpos.ui

import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.printing.Printer
import store.ra3i.vpos.printing.PrinterDiscovery
import store.ra3i.vpos.printing.PrinterRole
import store.ra3i.vpos.printing.PrinterType

internal class NetworkPrinterFactory(
    private val activity: SettingsActivity,
    private val found: PrinterDiscovery.Found,
) : () -> Printer {
    override fun invoke(): Printer {
        return Printer(
            activity.pm.newId(), "Network " + found.ip, PrinterType.NETWORK, found.ip, BuildConfig.DEFAULT_PRINTER_PORT, "", PrinterRole.INVOICE, activity.currentPaperWidth(),
        )
    }
}
