package store.ra3i.vpos.notify

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import store.ra3i.vpos.util.Prefs
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts a looping alarm for a high-priority event (new order, waiter call) once it
 * has waited [Prefs.escalateAfterSeconds] without being acknowledged (cancel_alert
 * or ready). Disabled when escalation is off or the interval is 0.
 *
 * Each event gets its own handler entry keyed by its dedupe key, so
 * different orders are timed independently.
 */
object Escalation {
    /**
     * Timers run on the main thread, so startAlarm prepares the MediaPlayer there.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val pending = ConcurrentHashMap<String, Runnable>()
    private val notifIds = ConcurrentHashMap<String, Int>()

    /** Looping alarm that only starts once the event has waited the configured
     *  interval unacknowledged (cancelled on ack/ready). */
    @Volatile private var ringingFor: String? = null
    @Volatile private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    fun arm(ctx: Context, dedupeKey: String, notificationId: Int) {
        // An empty key is never timed, because every such event would share one map slot.
        if (dedupeKey.isEmpty()) return
        val p = Prefs.get(ctx)
        if (!p.escalateOrders) return
        val interval = p.escalateAfterSeconds
        if (interval <= 0) return

        // Re-arming restarts the timer but leaves an alarm already ringing for this key running.
        disarm(ctx, dedupeKey, stopSound = false) // reset any previous timer for this order
        notifIds[dedupeKey] = notificationId
        val run = Runnable {
            // The entry is dropped before ringing, so a later disarm finds no stale timer.
            pending.remove(dedupeKey)
            startAlarm(ctx, dedupeKey)
        }
        pending[dedupeKey] = run
        // The Long multiply avoids Int overflow; for example, 30 seconds becomes 30000 ms.
        handler.postDelayed(run, interval * 1000L)
    }

    /** POS opened/dismissed it -> cancel timer and stop the looping alarm. */
    fun disarm(ctx: Context, dedupeKey: String, stopSound: Boolean = true) {
        pending.remove(dedupeKey)?.let { handler.removeCallbacks(it) }
        // Sound stops and the notification is cancelled only when this key is the one ringing. For
        // any other key only the timer is dropped.
        if (stopSound && ringingFor == dedupeKey) {
            stopAlarm()
            notifIds.remove(dedupeKey)?.let { Notifier.cancel(ctx, it) }
        }
    }

    fun disarmAll(ctx: Context) {
        // The keys are copied first because disarm removes entries from the map during the loop.
        pending.keys.toList().forEach { disarm(ctx, it, stopSound = false) }
        stopAlarm()
    }

    val isRinging: Boolean get() = ringingFor != null

    private fun startAlarm(ctx: Context, dedupeKey: String) {
        // A second timer that fires while another key rings is dropped, not queued. That event
        // never rings.
        if (ringingFor != null) return // one escalating alarm at a time
        ringingFor = dedupeKey
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
            player = MediaPlayer().apply {
                player = this // held first, so a failing setup below still releases it
                setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                setDataSource(ctx, uri)
                isLooping = true
                prepare(); start()
            }
        } catch (_: Exception) { player?.release(); player = null }
        vibrateRepeating(ctx)
    }

    private fun stopAlarm() {
        ringingFor = null
        try { player?.apply { if (isPlaying) stop(); release() } } catch (_: Exception) {}
        player = null
        vibrator?.cancel()
    }

    @Suppress("DEPRECATION")
    private fun vibrateRepeating(ctx: Context) {
        try {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator = v
            // No delay, 600 ms on, 400 ms off. Repeat index 0 loops the whole pattern until
            // cancel().
            val pattern = longArrayOf(0, 600, 400)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else v.vibrate(pattern, 0)
        } catch (_: Exception) {}
    }
}
