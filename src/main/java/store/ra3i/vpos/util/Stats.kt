package store.ra3i.vpos.util

import android.content.Context

/**
 * Daily counters of prints and invoices, kept in [Prefs] (printsToday, invoicesToday) with the
 * day they belong to (statsDay). Fleet, the diagnostics screen and the shift summary read them.
 */
object Stats {
    /** Counts one print, and one invoice when [invoice]; a new day starts both at zero. */
    @Synchronized
    fun recordPrint(ctx: Context, invoice: Boolean) {
        val p = Prefs.get(ctx)
        val today = Prefs.today()
        if (p.statsDay != today) {
            // Day roll-over: the counters are reset before the day is moved on.
            p.invoicesToday = 0
            p.printsToday = 0
            p.statsDay = today
        }
        p.printsToday = p.printsToday + 1
        if (invoice) p.invoicesToday = p.invoicesToday + 1
    }
}
