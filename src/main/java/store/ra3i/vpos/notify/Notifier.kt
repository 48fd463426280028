package store.ra3i.vpos.notify

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.ui.MainActivity

/**
 * Builds and posts notifications. Each call site supplies a channel, a
 * notification ID and an optional in-app path to open.
 */
object Notifier {

    // Stable notification IDs so a re-delivered event updates rather than stacks.
    const val ID_SERVICE = 1001
    const val ID_PRINTER = 1002
    const val ID_SYNC = 1003
    const val ID_SHIFT = 1004
    const val ID_SERVER = 1005

    const val EXTRA_OPEN_PATH = "vpos.open_path"

    /** PendingIntent that opens MainActivity, optionally deep-linking a POS path. */
    fun openIntent(ctx: Context, path: String? = null, extras: Map<String, String> = emptyMap()): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // CLEAR_TOP removes activities stacked above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (path != null) putExtra(EXTRA_OPEN_PATH, path)
            extras.forEach { (k, v) -> putExtra(k, v) }
        }
        return PendingIntent.getActivity(
            ctx,
            // Distinct request codes so different deep-links don't collide.
            (path ?: "home").hashCode() and 0x0FFFFFFF,
            intent,
            pendingFlags()
        )
    }

    /**
     * Android 12+ requires an explicit mutability flag on every PendingIntent.
     */
    fun pendingFlags(): Int = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /** Base builder all actionable notifications share. */
    fun builder(ctx: Context, channel: String): NotificationCompat.Builder {
        // Channels are created before every build, so posting works even if startup skipped
        // ensure().
        Channels.ensure(ctx)
        return NotificationCompat.Builder(ctx, channel)
            // Monochrome vector for the status bar.
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(BuildConfig.ACCENT_COLOR)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
    }

    /**
     * Post a notification; returns whether it was actually posted. False when the
     * POST_NOTIFICATIONS runtime permission was denied (Android 13+) or the user
     * disabled notifications for the app.
     */
    fun show(ctx: Context, id: Int, n: Notification): Boolean {
        // This sees only the app-wide switch, so a post to a muted channel still returns true.
        if (!Channels.enabled(ctx)) return false
        return try {
            NotificationManagerCompat.from(ctx).notify(id, n)
            true
        } catch (_: SecurityException) {
            false // POST_NOTIFICATIONS denied
        }
    }

    /** Dismiss a notification (e.g. when an escalated alert is acknowledged). */
    fun cancel(ctx: Context, id: Int) {
        try { NotificationManagerCompat.from(ctx).cancel(id) } catch (_: Exception) {}
    }

    /** Simple text notification. */
    fun simple(
        ctx: Context,
        id: Int,
        channel: String,
        title: String,
        body: String,
        path: String? = null,
        ongoing: Boolean = false,
        silent: Boolean = false,
        onlyAlertOnce: Boolean = false
    ): Boolean {
        val n = builder(ctx, channel)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(openIntent(ctx, path))
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(onlyAlertOnce)
            .apply { if (silent) setSilent(true) }
            .build()
        return show(ctx, id, n)
    }

    /** Stable IDs: one alert per order/call, updated in place on redelivery. */
    fun orderId(id: Int) = id + 20000
    fun callId(id: Int) = id + 30000
}
