package store.ra3i.vpos.update

import android.content.Context
import store.ra3i.vpos.util.Prefs

object UpdateScheduler {
    private const val INTERVAL_MS = 6 * 60 * 60 * 1000L   // every 6 hours
    private const val DEFER_MS = 24 * 60 * 60 * 1000L     // "later" -> next update prompt after 24 h

    /** True when auto update checks are on and the interval since the last check has passed. */
    fun isDue(ctx: Context): Boolean {
        val p = Prefs.get(ctx)
        if (!p.autoUpdateCheck) return false
        return System.currentTimeMillis() - p.lastUpdateCheckAt >= INTERVAL_MS
    }

    /**
     * Runs a check if due. Returns VersionInfo only when an update is available and not deferred;
     * returns null otherwise. Updates lastUpdateCheckAt on a check.
     */
    suspend fun poll(ctx: Context): VersionInfo? {
        if (!isDue(ctx)) return null
        Prefs.get(ctx).lastUpdateCheckAt = System.currentTimeMillis()
        val info = UpdateChecker.check(ctx) ?: return null
        if (isDeferred(ctx, info.build)) return null
        return info
    }

    /** Network is back: a check that fell due while offline found nothing, so the next poll checks at once. */
    fun recheckOnConnect(ctx: Context) {
        val p = Prefs.get(ctx)
        if (p.autoUpdateCheck) p.lastUpdateCheckAt = 0L
    }

    /** "Later" was pressed for this build less than 24 h ago. */
    fun isDeferred(ctx: Context, build: Int): Boolean {
        val p = Prefs.get(ctx)
        if (p.updateDeferredBuild != build) return false
        return System.currentTimeMillis() - p.updateDeferredAt < DEFER_MS
    }

    /** Record "Later" for this build. */
    fun defer(ctx: Context, build: Int) {
        val p = Prefs.get(ctx)
        p.updateDeferredBuild = build
        p.updateDeferredAt = System.currentTimeMillis()
    }
}
