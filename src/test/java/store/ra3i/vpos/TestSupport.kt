package store.ra3i.vpos

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.google.gson.Gson
import store.ra3i.vpos.printing.Printer
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.util.Prefs

// Shared by the tests: the app under Robolectric, its settings, and waiting on background work.
val app: Application get() = RuntimeEnvironment.getApplication()
fun prefs(): Prefs = Prefs.get(app)
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until [cond] holds; work on IO threads posts back to it. */
fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * Printer settings start afresh for this test's Application (PrinterManager keeps one instance per
 * process) with one invoice printer on this machine, so no test reaches the seeded default address.
 */
fun localPrinter(port: Int = 9, type: PrinterType = PrinterType.NETWORK) {
    PrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    prefs().printersJson = Gson().toJson(listOf(Printer("p1", "P", type, "127.0.0.1", port)))
}
