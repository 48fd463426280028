/*
 * Resends a stored print job by decoding the history entry's Base64 data and sending it to the
 * given printer; a null error means success.
 */
package store.ra3i.vpos.ui

import android.util.Base64

import store.ra3i.vpos.R
import store.ra3i.vpos.printing.HistoryEntry
import store.ra3i.vpos.printing.PrintDispatcher
import store.ra3i.vpos.printing.Printer

internal suspend fun reprintHistoryEntry(activity: SettingsActivity, e: HistoryEntry, p: Printer) {
    // Undecodable data ends the call with a corrupt-data toast, so nothing is sent.
    val data = try {
        Base64.decode(e.dataB64, Base64.NO_WRAP)
    } catch (_: Exception) {
        activity.toast(activity.getString(R.string.corrupt_data)); return
    }
    val err = PrintDispatcher.sendTo(activity, p, data)
    activity.toast(
        if (err == null) activity.getString(R.string.reprinted_ok) else activity.getString(R.string.failed_with, err)
    )
}
