/*
 * Builds a printer from the factory and passes it to activity.testPrinter, once per invocation.
 */
package store.ra3i.vpos.ui

import store.ra3i.vpos.printing.Printer

internal class TestPrinterAction(
    private val activity: SettingsActivity,
    private val make: () -> Printer,
) : () -> Unit {
    override fun invoke() { activity.testPrinter(make()) }
}
