/*
 * Robolectric tests for the main screen's parts: the status chip, the health dialog, the customer
 * display on a second screen, and the diagnostics screen. Every test runs against a local
 * FakePrinter and a started FleetServer whose origin is the server URL. Setup fakes the active
 * network as Wi-Fi with internet access. Status values come from Fleet check-ins, which run
 * synchronously through runBlocking. Views are found by walking the view tree and matching their
 * text against string resources, and failures are simulated by pointing the server URL at a
 * loopback port with nothing on it and taking the fake printer offline.
 */
package store.ra3i.vpos.ui

import android.app.Presentation
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as NC
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.localPrinter
import store.ra3i.vpos.prefs
import store.ra3i.vpos.printing.HistoryEntry
import store.ra3i.vpos.printing.PrintHistory
import store.ra3i.vpos.printing.PrintQueue
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.stubs.FakePrinter
import store.ra3i.vpos.stubs.FleetServer
import store.ra3i.vpos.util.Fleet
import store.ra3i.vpos.util.Stats
import store.ra3i.vpos.waitFor

@RunWith(RobolectricTestRunner::class)
class MainScreenPartsTest {
    private val fp = FakePrinter()
    private val srv = FleetServer().start()
    /**
     * A getter, so the ConnectivityManager shadow is fetched fresh on every use.
     */
    private val cm get() = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    /**
     * The unreachable server address that the tests switch to when simulating a dead server.
     */
    private val dead = "http://127.0.0.1:1"
    private val RED = -1_750_963; private val GREEN = -13_648_015 // MainActivity.CHIP_RED, CHIP_GREEN (private)

    @Before fun up() {
        localPrinter(fp.port)
        prefs().serverUrl = srv.origin
        // The Wi-Fi transport set here is why the chip text and the diagnostics type are expected
        // to read "Wi-Fi".
        cm.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(NC.TRANSPORT_WIFI); shadowOf(it).addCapability(NC.NET_CAPABILITY_INTERNET)
            })
    }
    /**
     * Taking the fake printer offline and stopping the server keeps either from carrying over into
     * the next test.
     */
    @After fun down() { fp.online = false; srv.stop() }

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun s(id: Int) = app.getString(id)
    /**
     * Depth-first walk that returns the view itself followed by every descendant, so text searches
     * reach nested layouts and dialog windows.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun texts(v: View) = all(v).filterIsInstance<TextView>()
    private fun View.has(t: String) = texts(this).firstOrNull { it.text.toString() == t }
    private fun checkin() = runBlocking { Fleet.checkin(app) }
    /**
     * Enqueues one job on the active invoice printer, so the queue counts asserted later are 1.
     * The !! fails the test if no invoice printer is active.
     */
    private fun queueOne() = runBlocking {
        PrintQueue.enqueue(PrintQueue.makeJob("j", PrinterManager.get(app).active("invoice")!!, byteArrayOf(1)))
    }

    @Test fun statusChipOfflineServerDownPrinterDownAndGood() {
        val act = main().get()
        val chip = act.findViewById<TextView>(R.id.statusChip)
        fun check(text: String, colour: Int) {
            act.refreshStatusChip()
            // The pattern is matched against the whole chip text, and the colour is read from the
            // chip's background tint.
            assertTrue(chip.text.toString(), Regex(text).matches(chip.text)); assertEquals(colour, chip.backgroundTintList!!.defaultColor)
        }
        cm.setDefaultNetworkActive(false)
        check(s(R.string.status_offline), RED)
        cm.setDefaultNetworkActive(true)
        // The chip is checked only after two failed check-ins against the dead address.
        prefs().serverUrl = dead; checkin(); checkin()
        check(s(R.string.status_server_unreachable), RED)
        prefs().serverUrl = srv.origin; fp.online = false; checkin()
        // \d+ms accepts any measured latency, because the real round trip to the local server
        // varies.
        check("Wi-Fi · \\d+ms · " + s(R.string.status_printer_down), RED)
        fp.online = true; checkin()
        check("Wi-Fi · \\d+ms · " + s(R.string.status_printer_ok), GREEN)
    }

    @Test fun healthDialogShowsServerPrinterQueueAndLastFivePrints() {
        val cal = Calendar.getInstance()
        // Minutes are added out of order so the dialog's sorting is tested. Even minutes are
        // recorded as successful prints, odd minutes as failed.
        listOf(3, 1, 6, 0, 5, 2, 4).forEach { m ->
            cal.set(2024, 0, 1, 10, m, 0)
            PrintHistory.add(HistoryEntry("h$m", "invoice", "t$m", m % 2 == 0, "", cal.timeInMillis))
        }
        queueOne()
        main().get().findViewById<View>(R.id.statusChip).performClick()
        val root = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView
        fun line(res: Int) = texts(root).firstOrNull { it.text.startsWith(s(res) + ":") }
        // The health dialog fills its lines asynchronously, so the test waits until the printer
        // line shows a result.
        waitFor { line(R.string.health_printer)?.text?.contains("✓") == true }
        assertTrue(Regex("${s(R.string.health_server)}: ✓ \\d+ms · ${s(R.string.health_grade_excellent)}").matches(line(R.string.health_server)!!.text))
        assertEquals("${s(R.string.health_printer)}: ✓ ${s(R.string.status_printer_ok)}", line(R.string.health_printer)!!.text.toString())
        assertEquals("${s(R.string.health_queue)}: 1", line(R.string.health_queue)!!.text.toString())
        // Only the five newest entries are expected, newest first. For example, minute 6 becomes
        // "✓  10:06  invoice  t6" and minute 5 becomes "✗  10:05  invoice  t5".
        assertEquals(listOf(6, 5, 4, 3, 2).joinToString("\n") { "${if (it % 2 == 0) "✓" else "✗"}  10:0$it  invoice  t$it" },
            texts(root).first { it.text.startsWith("✓  ") }.text.toString())
        // Refresh with the server and the printer gone.
        prefs().serverUrl = dead; fp.online = false
        root.has(s(R.string.health_refresh))!!.performClick()
        // After the refresh, the test waits for the printer line to flip to ✗ before checking the
        // server line and both colours.
        waitFor { line(R.string.health_printer)?.text?.contains("✗") == true }
        assertEquals("${s(R.string.health_server)}: ✗ ${s(R.string.health_grade_down)}", line(R.string.health_server)!!.text.toString())
        assertEquals(RED, line(R.string.health_server)!!.currentTextColor)
        assertEquals(RED, line(R.string.health_printer)!!.currentTextColor)
    }

    @Test fun customerDisplayOnSecondScreenOnly() {
        var id = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2) // TYPE_EXTERNAL: a presentation display
        val url = srv.origin + "/customer-display"
        prefs().customerDisplayUrl = url
        val ctl = main()
        fun shown() = ShadowDialog.getShownDialogs().filterIsInstance<Presentation>().filter { it.isShowing }
        val p = shown().single()
        assertEquals(id, p.display.displayId)
        assertEquals(url, shadowOf(all(p.window!!.decorView).filterIsInstance<WebView>().single()).lastLoadedUrl)
        // Removing the display and then cycling pause/resume is expected to dismiss the
        // presentation.
        idle(); ShadowDisplayManager.removeDisplay(id); ctl.pause().resume()
        assertTrue(shown().isEmpty())
        // The reference to the display is reassigned, because a re-added display receives a new id
        // and the presentation must follow it.
        id = ShadowDisplayManager.addDisplay("w800dp-h480dp", 2); ctl.pause().resume()
        assertEquals(id, shown().single().display.displayId)
        // Refreshing with a URL of a single space is expected to close the presentation.
        CustomerDisplay.refresh(ctl.get(), " ")
        assertTrue(shown().isEmpty())
    }

    @Test fun diagnosticsListsAndCopiesTheFacts() {
        prefs().deviceName = "Till 1"; prefs().branchTag = "North"
        // Two successful prints and one failed print give the expected invoice count of 2 and
        // print count of 3.
        repeat(2) { Stats.recordPrint(app, true) }; Stats.recordPrint(app, false)
        queueOne(); checkin()
        val act = Robolectric.buildActivity(DiagnosticsActivity::class.java).setup().get()
        val root = act.window.decorView
        // Printer reachability is filled in asynchronously, so the copy waits until printer P is
        // reported reachable.
        waitFor { root.has("P: ${s(R.string.yes)}") != null }
        root.has(s(R.string.copy_diagnostics))!!.performClick()
        val clip = act.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // Each fact must appear as "\n<label>: <value>", so every label has to start a line of the
        // copied text. For the status, only the "online · " prefix is checked.
        listOf(R.string.diag_name to "Till 1", R.string.diag_branch to "North", R.string.diag_type to "Wi-Fi",
            R.string.diag_connected to s(R.string.yes), R.string.diag_server to prefs().serverUrl,
            R.string.diag_status to s(R.string.online) + " · ",
            R.string.diag_printers to "invoice: P · NETWORK · 127.0.0.1:${fp.port}",
            R.string.diag_printer_reachable to "P: ${s(R.string.yes)}", R.string.diag_queue to "1",
            R.string.diag_invoices to "2", R.string.diag_prints to "3",
        ).forEach { (k, v) -> assertTrue(clip, clip.contains("\n${s(k)}: $v")) }
        assertEquals(s(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())
    }
}
