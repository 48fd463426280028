/*
 * Forwards a dialog button press to SettingsActivity.applyPrinterSettings, which receives the
 * edited printer, the activity, both lists and every printer-form widget captured at construction.
 */
package store.ra3i.vpos.ui

import android.content.DialogInterface
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner

import store.ra3i.vpos.printing.Printer

internal class SettingsDialogClickListener(
    private val entries: List<*>, private val printer: Printer, private val activity: SettingsActivity, private val nameInput: EditText, private val roles: List<*>, private val roleSpinner: Spinner, private val ipInput: EditText, private val portInput: EditText, private val addressInput: EditText, private val typeGroup: RadioGroup, private val defaultButton: RadioButton, private val paperGroup: RadioGroup
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Both dialog and which are passed through unchanged, so any choice between buttons is
        // made inside applyPrinterSettings.
        SettingsActivity.applyPrinterSettings(entries, printer, activity, nameInput, roles, roleSpinner, ipInput, portInput, addressInput, typeGroup, defaultButton, paperGroup, dialog, which)
    }
}
