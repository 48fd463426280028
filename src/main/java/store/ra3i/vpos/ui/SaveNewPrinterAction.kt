/*
 * Saves a newly built printer, pins it to its role, turns printer locking on, rebuilds the list
 * and closes the dialog.
 */
package store.ra3i.vpos.ui

import androidx.appcompat.app.AlertDialog

import store.ra3i.vpos.R
import store.ra3i.vpos.printing.Printer

internal class SaveNewPrinterAction(
    private val make: () -> Printer,
    private val activity: SettingsActivity,
    private val dlg: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        // make() is called once so the stored and pinned printer share one id.
        val p = make()
        activity.pm.upsert(p)
        activity.pm.pin(p.role, p.id)
        activity.prefs.printerLocked = true
        activity.swPrinterLock.isChecked = true
        activity.rebuildPrinters()
        activity.toast(activity.getString(R.string.added_s, p.ip.ifBlank { p.name }))
        dlg.dismiss()
    }
}
