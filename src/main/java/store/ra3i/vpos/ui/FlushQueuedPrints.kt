/*
 * Flushes the print queue and reports how many jobs it returned.
 */
package store.ra3i.vpos.ui

import store.ra3i.vpos.R
import store.ra3i.vpos.printing.PrintQueue

internal suspend fun flushQueuedPrints(activity: MainActivity) {
    val n = PrintQueue.flush()
    // The toast is posted to the UI thread, and nothing is shown when the count is zero.
    if (n > 0) activity.runOnUiThread { activity.toast(activity.getString(R.string.flushed_queued_prints, n)) }
}
