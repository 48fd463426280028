package store.ra3i.vpos.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import store.ra3i.vpos.notify.ShiftSummary
import store.ra3i.vpos.util.Prefs

/**
 * Restarts the background service after boot or after this package is
 * replaced, if a server is configured and the service is enabled.
 * QUICKBOOT covers fast-boot variants of the boot broadcast.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The receiver does nothing when the context is null.
        val ctx = context ?: return
        // Any other action, or a null intent, is ignored.
        when (intent?.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON" -> {
                val prefs = Prefs.get(ctx)
                // Both conditions must hold. VposService.start checks backgroundService again on
                // its own.
                if (prefs.hasServer && prefs.backgroundService) {
                    VposService.start(ctx)
                    // Reschedule the shift summary.
                    ShiftSummary.schedule(ctx)
                }
            }
        }
    }
}
