/*
 * Registers the app's notification channel groups and channels with the system, and reports
 * whether the user allows notifications for the app at all. ensure creates the two groups first,
 * then seven channels that each join one group. Each channel sets its own importance, sound,
 * vibration and lock-screen behaviour. Notifier.builder calls ensure before every notification it
 * builds, and Notifier.show checks enabled before posting, so channel IDs from here are what
 * builders pass in.
 */
package store.ra3i.vpos.notify

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import store.ra3i.vpos.R

/**
 * Notification channels for a POS.
 *
 * Each kind of alert has its own importance, sound, vibration and
 * lock-screen behaviour:
 *
 *  VPOS_NEW_ORDER   (high)    — incoming order; sound, vibration, bypasses DND.
 *  VPOS_ORDER_READY (default) — order ready.
 *  VPOS_WAITER_CALL (high)    — table needs service.
 *  VPOS_PRINTER     (high)    — printer events.
 *  VPOS_SYNC        (low)     — sync status.
 *  VPOS_SYSTEM      (default) — other system events.
 *  VPOS_SERVICE     (min)     — the foreground-service notification.
 */
object Channels {

    // Notification groups (so the user can mute operational vs system in settings).
    const val GROUP_OPS = "vpos_ops"
    /**
     * The IDs below are stored by the system and referenced by callers, so renaming one registers
     * a new channel beside the old one.
     */
    const val GROUP_SYS = "vpos_sys"

    const val NEW_ORDER = "vpos_new_order"
    const val ORDER_READY = "vpos_order_ready"
    const val WAITER_CALL = "vpos_waiter_call"
    const val PRINTER = "vpos_printer"
    const val SYNC = "vpos_sync"
    const val SYSTEM = "vpos_system"
    const val SERVICE = "vpos_service"

    /**
     * Runs on every build through Notifier.builder. Re-creating an existing channel updates only
     * its name and description, so importance and sound changes here do not reach installs that
     * already have the channel.
     */
    fun ensure(ctx: Context) {
        // Channels and groups only exist from Android 8.0, so earlier versions return at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Groups are created before the channels that name them.
        nm.createNotificationChannelGroup(
            NotificationChannelGroup(GROUP_OPS, ctx.getString(R.string.ch_group_ops)))
        nm.createNotificationChannelGroup(
            NotificationChannelGroup(GROUP_SYS, ctx.getString(R.string.ch_group_sys)))

        // One attributes object is shared by the three channels that set the default notification
        // sound.
        val eventAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        nm.createNotificationChannel(NotificationChannel(
            NEW_ORDER, ctx.getString(R.string.ch_new_order), NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.ch_new_order_desc)
            group = GROUP_OPS
            enableVibration(true)
            // Starts at once, vibrates 350 ms, pauses 200 ms, vibrates 350 ms.
            vibrationPattern = longArrayOf(0, 350, 200, 350)
            setSound(notifSound, eventAttrs)
            setBypassDnd(true)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
            setShowBadge(true)
        })
        nm.createNotificationChannel(NotificationChannel(
            ORDER_READY, ctx.getString(R.string.ch_order_ready), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = ctx.getString(R.string.ch_order_ready_desc)
            group = GROUP_OPS
            enableVibration(true)
            setSound(notifSound, eventAttrs)
        })
        nm.createNotificationChannel(NotificationChannel(
            WAITER_CALL, ctx.getString(R.string.ch_waiter_call), NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.ch_waiter_call_desc)
            group = GROUP_OPS
            enableVibration(true)
            // A shorter 200/120/200 ms pattern tells a table call apart from a new order by feel.
            vibrationPattern = longArrayOf(0, 200, 120, 200)
            setSound(notifSound, eventAttrs)
        })
        // No sound or pattern is set here, so the channel keeps the system defaults for its
        // importance.
        nm.createNotificationChannel(NotificationChannel(
            PRINTER, ctx.getString(R.string.ch_printer), NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.ch_printer_desc)
            group = GROUP_OPS
            enableVibration(true)
        })
        // Low importance posts without sound, but the badge stays on so pending sync is visible.
        nm.createNotificationChannel(NotificationChannel(
            SYNC, ctx.getString(R.string.ch_sync), NotificationManager.IMPORTANCE_LOW).apply {
            description = ctx.getString(R.string.ch_sync_desc)
            group = GROUP_OPS
            setShowBadge(true)
        })
        nm.createNotificationChannel(NotificationChannel(
            SYSTEM, ctx.getString(R.string.ch_system), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = ctx.getString(R.string.ch_system_desc)
            group = GROUP_SYS
        })
        // Minimum importance and secret visibility keep the foreground-service notification off
        // the lock screen.
        nm.createNotificationChannel(NotificationChannel(
            SERVICE, ctx.getString(R.string.ch_service), NotificationManager.IMPORTANCE_MIN).apply {
            description = ctx.getString(R.string.ch_service_desc)
            group = GROUP_SYS
            setShowBadge(false)
            lockscreenVisibility = android.app.Notification.VISIBILITY_SECRET
        })
    }

    /**
     * Checks only the app-wide switch, not whether a single channel was turned off.
     */
    fun enabled(ctx: Context): Boolean = NotificationManagerCompat.from(ctx).areNotificationsEnabled()
}
