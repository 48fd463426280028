package store.ra3i.vpos.notify

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.Toast
import store.ra3i.vpos.R
import store.ra3i.vpos.util.LocaleManager
import java.util.Locale

/**
 * Spoken announcements (new order, order ready, table call) in Arabic or English.
 *
 * One TextToSpeech instance is created on first use; lines asked for before it is ready wait
 * and are spoken once init succeeds. A missing engine or Arabic voice is reported with a toast
 * (tts_no_engine / tts_no_arabic) instead of failing. All engine work runs on the main thread.
 */
object Speech {
    // Values the settings screen's voice samples speak.
    private const val SAMPLE_ORDER = 12
    private const val SAMPLE_TABLE = "5"

    private val main = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    private var ready = false
    // Lines waiting for the engine: text and whether it is Arabic.
    private val waiting = ArrayList<Pair<String, Boolean>>()

    fun announceNewOrder(ctx: Context, orderId: Int, arabic: Boolean) =
        say(ctx, arabic, text(ctx, arabic, R.string.tts_new_order, orderId))

    fun announceTableCall(ctx: Context, table: String, arabic: Boolean) =
        say(ctx, arabic, text(ctx, arabic, R.string.tts_waiter_call, table))

    fun announceOrderReady(ctx: Context, orderId: Int, arabic: Boolean) =
        say(ctx, arabic, text(ctx, arabic, R.string.tts_order_ready, orderId))

    fun sampleNewOrder(ctx: Context, arabic: Boolean) =
        say(ctx, arabic, text(ctx, arabic, R.string.tts_new_order, SAMPLE_ORDER))

    fun sampleOrderReady(ctx: Context, arabic: Boolean) =
        say(ctx, arabic, text(ctx, arabic, R.string.tts_order_ready, SAMPLE_ORDER))

    fun sampleTableCall(ctx: Context, arabic: Boolean) =
        say(ctx, arabic, text(ctx, arabic, R.string.tts_waiter_call, SAMPLE_TABLE))

    private fun locale(arabic: Boolean): Locale = if (arabic) Locale(LocaleManager.AR) else Locale.ENGLISH

    /** The string resolved in the asked language, whatever the app's current locale. */
    private fun text(ctx: Context, arabic: Boolean, id: Int, vararg args: Any): String {
        val conf = Configuration(ctx.resources.configuration).apply { setLocale(locale(arabic)) }
        return ctx.createConfigurationContext(conf).getString(id, *args)
    }

    private fun say(ctx: Context, arabic: Boolean, line: String) {
        val app = ctx.applicationContext
        onMain {
            waiting.add(line to arabic)
            val t = tts
            if (t == null) {
                ready = false
                // onInit is posted so it runs after tts is assigned, even when the engine
                // reports failure from inside the constructor.
                tts = try {
                    TextToSpeech(app) { status -> main.post { onInit(app, status) } }
                } catch (_: Exception) { null }
                if (tts == null) noEngine(app)
            } else if (ready) drain(app, t)
        }
    }

    private fun onInit(app: Context, status: Int) {
        val t = tts ?: return
        if (status != TextToSpeech.SUCCESS) {
            // Dropped, so a later announcement tries the engine again.
            try { t.shutdown() } catch (_: Exception) {}
            tts = null
            noEngine(app)
            return
        }
        ready = true
        drain(app, t)
    }

    private fun drain(app: Context, t: TextToSpeech) {
        val lines = waiting.toList()
        waiting.clear()
        for ((line, arabic) in lines) {
            val res = try { t.setLanguage(locale(arabic)) } catch (_: Exception) { TextToSpeech.LANG_NOT_SUPPORTED }
            if (arabic && (res == TextToSpeech.LANG_MISSING_DATA || res == TextToSpeech.LANG_NOT_SUPPORTED)) {
                toast(app, text(app, arabic, R.string.tts_no_arabic))
                continue
            }
            t.speak(line, TextToSpeech.QUEUE_ADD, null, "vpos-" + System.nanoTime())
        }
    }

    private fun noEngine(app: Context) {
        val arabic = waiting.firstOrNull()?.second ?: false
        waiting.clear()
        toast(app, text(app, arabic, R.string.tts_no_engine))
    }

    private fun toast(app: Context, msg: String) {
        try { Toast.makeText(app, msg, Toast.LENGTH_LONG).show() } catch (_: Exception) {}
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post { block() }
    }
}
