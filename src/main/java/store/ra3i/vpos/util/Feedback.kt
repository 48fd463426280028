/*
 * Gives print confirmation: onPrint reads Prefs and, per the sound and vibrate settings, plays a
 * short beep and a 120 ms vibration. Each helper catches Exception, so audio or vibrator failures
 * do not reach the caller.
 */
package store.ra3i.vpos.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object Feedback {
    fun onPrint(ctx: Context) {
        val p = Prefs.get(ctx)
        if (p.soundEnabled) beep()
        if (p.vibrateEnabled) vibrate(ctx, 120)
    }

    fun beep() {
        try {
            val tg = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
            // Release waits 300 ms on the main looper, giving the 150 ms tone time to play first.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    tg.release()
                } catch (_: Exception) {
                }
            }, 300)
        } catch (_: Exception) {
        }
    }

    fun vibrate(ctx: Context, ms: Long) {
        try {
            // API 31 and later get the vibrator from VibratorManager; older releases use the
            // deprecated VIBRATOR_SERVICE.
            val v: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // VibrationEffect exists only from API 26; earlier devices pass the plain duration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION") v.vibrate(ms)
            }
        } catch (_: Exception) {
        }
    }
}
