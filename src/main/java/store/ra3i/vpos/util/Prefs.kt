package store.ra3i.vpos.util

import android.content.Context
import android.content.SharedPreferences
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import store.ra3i.vpos.BuildConfig

/**
 * Every stored setting and piece of device state, kept in one SharedPreferences file.
 * Each property is stored under its own name. [get] returns the one instance of the process.
 */
class Prefs private constructor(private val app: Context) {

    private val sp: SharedPreferences = app.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ─── Server and device ─────────
    /**
     * The whole POS URL. A value without a scheme gets "https://", one without a path gets
     * BuildConfig.DEFAULT_PATH ("shop.example:8080" → "https://shop.example:8080/app/pos");
     * a blank value stays blank.
     */
    var serverUrl: String
        get() = sp.getString("serverUrl", null) ?: normaliseServer(BuildConfig.DEFAULT_SERVER)
        set(v) = sp.edit().putString("serverUrl", normaliseServer(v)).apply()

    /** True when serverUrl is an http(s) URL with a host. */
    val hasServer: Boolean
        get() = try {
            val u = URL(serverUrl)
            (u.protocol == "http" || u.protocol == "https") && !u.host.isNullOrBlank()
        } catch (_: Exception) { false }

    var deviceId by str("")
    var deviceName by str("")
    var branchTag by str("")
    var deviceToken by str("")
    /** Fleet events cursor: the id of the last event seen. */
    var lastEventId by long(0L)
    var customerDisplayUrl by str("")

    // ─── Printing ─────────
    /** Printer profiles as JSON (PrinterManager). */
    var printersJson by str("")
    var paperWidth by int(80)
    var copies by int(1)
    /** "quality" (dithered raster) or "fast". */
    var printQuality by str("quality")
    var preferImagePrint by bool(false)
    var printerLocked by bool(false)
    /** Warehouse → printer IP map as a JSON object. */
    var warehouseMapJson by str("{}")

    /** The pinned printer id of a role, or "" for none. */
    fun activePrinterId(role: String): String = sp.getString("activePrinter_$role", "") ?: ""

    fun setActivePrinterId(role: String, id: String) =
        sp.edit().putString("activePrinter_$role", id).apply()

    // ─── Look and behaviour ─────────
    /** "" = follow the device language. */
    var appLanguage by str("")
    var themeMode by str(ThemeManager.SYSTEM)
    var kioskMode by bool(false)
    var keepAwake by bool(false)
    var screenPinning by bool(false)
    var workerMode by bool(false)
    var restoreLastScreen by bool(true)
    var lastUrl by str("")
    var lastUrlAt by long(0L)

    /** Written with commit(): a restore that crashes the process must still leave its strike. */
    var restoreStrikes: Int
        get() = sp.getInt("restoreStrikes", 0)
        set(v) { sp.edit().putInt("restoreStrikes", v).commit() }

    var backgroundService by bool(true)

    // ─── Updates and first run ─────────
    var autoUpdateCheck by bool(true)
    var lastUpdateCheckAt by long(0L)
    var updateDeferredBuild by int(0)
    var updateDeferredAt by long(0L)
    var setupDone by bool(false)
    var firstRunDone by bool(false)
    var lastBuild by int(0)

    // ─── Lock ─────────
    var pinEnabled by bool(false)
    var pinCode by str("")
    var biometricEnabled by bool(false)
    /** 0 = idle lock off. */
    var idleLockMinutes by int(0)

    // ─── Alerts ─────────
    var soundEnabled by bool(true)
    var vibrateEnabled by bool(true)
    var escalateOrders by bool(false)
    var escalateAfterSeconds by int(60)
    /** Hour of day (0-23) of the daily shift summary. */
    var shiftSummaryHour by int(23)

    // ─── Watched state and daily counters ─────────
    var lastPrinterUp by bool(true)
    var unsyncedSales by int(0)
    /** The day (yyyy-MM-dd) the counters below belong to; Stats rolls it over. */
    var statsDay by str("")

    /** Counters of an earlier day read as 0 until Stats rolls them over. */
    var invoicesToday: Int
        get() = if (statsDay == today()) sp.getInt("invoicesToday", 0) else 0
        set(v) = sp.edit().putInt("invoicesToday", v).apply()

    var printsToday: Int
        get() = if (statsDay == today()) sp.getInt("printsToday", 0) else 0
        set(v) = sp.edit().putInt("printsToday", v).apply()

    private fun str(def: String) = pref({ k -> sp.getString(k, def) ?: def }) { k, v -> putString(k, v) }
    private fun int(def: Int) = pref({ k -> sp.getInt(k, def) }) { k, v -> putInt(k, v) }
    private fun long(def: Long) = pref({ k -> sp.getLong(k, def) }) { k, v -> putLong(k, v) }
    private fun bool(def: Boolean) = pref({ k -> sp.getBoolean(k, def) }) { k, v -> putBoolean(k, v) }

    private fun <T> pref(
        read: (String) -> T,
        write: SharedPreferences.Editor.(String, T) -> Unit,
    ) = object : ReadWriteProperty<Prefs, T> {
        override fun getValue(thisRef: Prefs, property: KProperty<*>): T = read(property.name)
        override fun setValue(thisRef: Prefs, property: KProperty<*>, value: T) =
            sp.edit().apply { write(property.name, value) }.apply()
    }

    companion object {
        private const val FILE = "vpos_prefs"

        @Volatile private var instance: Prefs? = null

        /** The instance is kept per application context (one per process in the app). */
        fun get(ctx: Context): Prefs {
            val app = ctx.applicationContext ?: ctx
            instance?.let { if (it.app === app) return it }
            return synchronized(this) {
                instance?.takeIf { it.app === app } ?: Prefs(app).also { instance = it }
            }
        }

        internal fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

        private fun normaliseServer(raw: String): String {
            var u = raw.trim()
            if (u.isEmpty()) return u
            if (!u.startsWith("http://", true) && !u.startsWith("https://", true)) u = "https://$u"
            val scheme = u.substringBefore("://")
            val rest = u.substringAfter("://")
            val cut = rest.indexOfAny(charArrayOf('/', '?', '#'))
            if (cut >= 0) {
                val path = rest.substring(cut).substringBefore('?').substringBefore('#')
                if (path.isNotEmpty() && path != "/") return u
            }
            val host = if (cut < 0) rest else rest.substring(0, cut)
            val tail = if (cut < 0) "" else rest.substring(cut).trimStart('/')
            return "$scheme://$host${BuildConfig.DEFAULT_PATH}$tail"
        }
    }
}
