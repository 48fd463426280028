/*
 * Robolectric tests for SettingsActivity that cover saving settings, editing the printer list,
 * pinning and test-printing, adding a discovered printer, reprinting from history, the version
 * list from an update server, and the settings search. Setup resets the PrinterManager singleton
 * by reflection and points every seeded printer at a closed loopback port, so no test reaches a
 * real device. Controls are found by walking the activity's view tree and matching text against
 * string resources, and most clicks are followed by idle() to run work posted to the main looper.
 * Asynchronous results such as toasts, printed jobs and spinner contents are awaited with waitFor.
 */
package store.ra3i.vpos.ui

import android.app.AlarmManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.util.Base64
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.prefs
import store.ra3i.vpos.printing.EscPos
import store.ra3i.vpos.printing.HistoryEntry
import store.ra3i.vpos.printing.PrintHistory
import store.ra3i.vpos.printing.Printer
import store.ra3i.vpos.printing.PrinterDiscovery
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.printing.PrinterType
import store.ra3i.vpos.stubs.FakePrinter
import store.ra3i.vpos.stubs.UpdateServer
import store.ra3i.vpos.update.ReleaseEntry
import store.ra3i.vpos.waitFor

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val fp = FakePrinter()
    /**
     * Created unstarted, so a test can add releases first and then call start().
     */
    private val upd = UpdateServer()
    private lateinit var act: SettingsActivity
    /**
     * A getter, because setup replaces the singleton and a cached reference would go stale.
     */
    private val pm get() = PrinterManager.get(app)
    private val root get() = act.window.decorView

    @Before fun up() {
        // Clearing the static instance field by reflection forces PrinterManager.get to build a
        // fresh manager in each test.
        PrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The seeded default printer points off the machine: keep it on a closed loopback port.
        pm.all().forEach { pm.upsert(it.copy(ip = "127.0.0.1", port = 1)) }
    }
    @After fun down() { fp.online = false; upd.stop() }

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { act = it }
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun View.text(t: String) = views(this).filterIsInstance<TextView>().filter { it.text.toString() == t }
    private fun View.byText(res: Int) = text(app.getString(res)).first()
    /**
     * The EditText is expected to be the second child of the label's parent container.
     */
    private fun field(res: Int) = (root.byText(res).parent as ViewGroup).getChildAt(1) as EditText
    private fun click(v: View) { v.performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Advances the Robolectric system clock by 5 ms. The printer tests call it right after open().
     */
    private fun tick() = ShadowSystemClock.advanceBy(Duration.ofMillis(5))
    /** A button of the printer list row under the profile named [name]. */
    private fun rowButton(name: String, res: Int): View {
        val t = root.text(name).single(); val box = t.parent as ViewGroup
        // The row's buttons sit in the second sibling after the name TextView, and the wanted
        // button is found by its text inside that container.
        return box.getChildAt(box.indexOfChild(t) + 2).byText(res)
    }

    @Test fun savedSettingsReachPrefsMainScreenAndAlarm() {
        open()
        field(R.string.server_address).setText("127.0.0.1:1")
        click(root.byText(R.string.keep_awake)); click(root.byText(R.string.kiosk_mode))
        click(root.text("58 mm").single()); field(R.string.copies_per_receipt).setText("3")
        field(R.string.shift_summary_hour).setText("5")
        click(root.byText(R.string.save_settings))
        assertEquals(act.getString(R.string.saved_ok), toast())
        val p = prefs()
        assertEquals(listOf("https://127.0.0.1:1/app/pos", true, true, 58, 3, 5),
            listOf(p.serverUrl, p.keepAwake, p.kioskMode, p.paperWidth, p.copies, p.shiftSummaryHour))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The scheduled shift-summary alarm must fire at the saved hour, 5.
        assertEquals(5, Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }.get(Calendar.HOUR_OF_DAY))
        // A new MainActivity reads the saved prefs. Keep-awake shows up as the window flag, and
        // kiosk mode hides the top bar and shows the edge catcher.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(GONE, main.findViewById<View>(R.id.topBar).visibility)
        assertEquals(VISIBLE, main.findViewById<View>(R.id.edgeCatcher).visibility)
    }

    @Test fun printerAddedEditedPinnedTestedAndDeleted() {
        open(); tick()
        fun form(name: String, port: Int, paper: String) {
            val d = dialog(); val f = views(d.window!!.decorView)
            val et = f.filterIsInstance<EditText>() // name, ip, port, device
            et[0].setText(name); et[1].setText("127.0.0.1"); et[2].setText("$port")
            // Spinner position 1 is the role that the assertion below reads back as "kitchen".
            f.filterIsInstance<Spinner>().single().setSelection(1)
            click(f.first { it is RadioButton && it.text == paper })
            click(d.getButton(BUTTON_POSITIVE))
            // A closed dialog shows that the form was accepted and saved.
            assertFalse(d.isShowing)
        }
        click(root.byText(R.string.add_printer)); form("Bar", 1, "58 mm")
        val p = pm.all().single { it.name == "Bar" }
        assertEquals(listOf(PrinterType.NETWORK, "kitchen", "127.0.0.1", 1, 58), listOf(p.type, p.role, p.ip, p.port, p.paperWidth))
        click(rowButton("Bar", R.string.edit)); form("Bar 2", fp.port, "80 mm")
        // Editing keeps the printer's id, so the result equals the original with only name, port
        // and paper width changed, and it is the only kitchen printer.
        assertEquals(listOf(p.copy(name = "Bar 2", port = fp.port, paperWidth = 80)), pm.forRole("kitchen"))
        // Two printers: the seeded default plus the edited one, so editing did not add a
        // duplicate.
        assertEquals(2, pm.all().size)
        click(rowButton("Bar 2", R.string.pin_printer))
        assertEquals(p.id, prefs().activePrinterId("kitchen"))
        click(rowButton("Bar 2", R.string.test))
        waitFor { toast() == act.getString(R.string.sent_ok) && fp.jobs.size == 1 }
        // The test page is decoded as ISO-8859-1, a byte-for-byte mapping, so the printer's name
        // can be found in the ESC/POS bytes.
        assertTrue(String(fp.jobs.single(), Charsets.ISO_8859_1).contains("Bar 2"))
        click(rowButton("Bar 2", R.string.delete)); click(dialog().getButton(BUTTON_POSITIVE))
        assertNull(pm.byId(p.id))
        // Deleting the pinned printer is expected to clear the kitchen pin to an empty string.
        assertEquals("", prefs().activePrinterId("kitchen"))
        assertTrue(root.text("Bar 2").isEmpty())
    }

    @Test fun discoveredPrinterUsedIsPinnedAndLocksPrinterSettings() {
        open(); tick()
        // Picking 58 mm here is why the discovered printer is expected to get a paper width of 58.
        click(root.text("58 mm").single())
        val lock = root.byText(R.string.printer_locked) as CompoundButton
        assertFalse(lock.isChecked)
        val dlg = AlertDialog.Builder(act).setMessage("found").show()
        // The save action is invoked directly on a discovery result, so no network scan runs. The
        // dialog passed in is expected to be dismissed.
        SaveNewPrinterAction(NetworkPrinterFactory(act, PrinterDiscovery.Found("127.0.0.1", false)), act, dlg)(); idle()
        val p = pm.active("invoice")!!
        // Expected values: a name built from the IP, port 9100, paper width 58 from the earlier
        // choice, and two printers in total (the seeded one plus the new one).
        assertEquals(listOf("Network 127.0.0.1", PrinterType.NETWORK, "127.0.0.1", 9100, 58, 2),
            listOf(p.name, p.type, p.ip, p.port, p.paperWidth, pm.all().size))
        assertTrue(prefs().printerLocked && lock.isChecked && !dlg.isShowing)
        assertEquals(act.getString(R.string.added_s, "127.0.0.1"), toast())
        assertEquals(1, root.text(p.name).size)
        // Saving the settings afterwards must not undo the lock that the discovery flow set.
        click(root.byText(R.string.save_settings))
        assertTrue(prefs().printerLocked)
    }

    @Test fun historyEntryReprintsToRoleActivePrinter() {
        val job = EscPos().init().line("Order 7").cut().bytes()
        pm.upsert(Printer("k1", "Kitchen", ip = "127.0.0.1", port = fp.port, role = "kitchen"))
        // The drawer role has no active printer, and "A" in the next entry is not decodable
        // Base64, so only the third entry can be printed.
        PrintHistory.add(HistoryEntry("h3", "drawer", "-", false, "AAAA", 3))
        PrintHistory.add(HistoryEntry("h2", "kitchen", "-", false, "A", 2))
        PrintHistory.add(HistoryEntry("h1", "kitchen", "127.0.0.1", false, Base64.encodeToString(job, Base64.NO_WRAP), 1))
        open(); click(root.byText(R.string.print_history))
        // As the assertions show, the reprint buttons come in the order h1, h2, h3.
        val b = views(dialog().window!!.decorView).filter { it is TextView && it.text == act.getString(R.string.reprint) }
        // The reprint goes to kitchen printer k1 on the fake printer's port, and its bytes must
        // match the stored job exactly.
        click(b[0]); waitFor { toast() == act.getString(R.string.reprinted_ok) && fp.jobs.size == 1 }
        assertArrayEquals(job, fp.jobs.single())
        click(b[1]); waitFor { toast() == act.getString(R.string.corrupt_data) }
        click(b[2]); assertEquals(act.getString(R.string.no_active_printer), toast())
        // Neither the corrupt entry nor the drawer entry reached the printer.
        assertEquals(1, fp.jobs.size)
    }

    @Test fun versionListFilledFromUpdateServerAndRefreshed() {
        fun rel(b: Int, ok: Boolean = true) = ReleaseEntry("v$b", b, "/downloads/$b.apk", "ع$b", "n$b", ok)
        // The release built with false is never listed, and the listed ones are expected newest
        // first.
        listOf(rel(24), rel(26), rel(30), rel(40, false)).forEach { upd.add(it) }
        upd.start(); open()
        val sp = views(root).filterIsInstance<Spinner>().single()
        // The spinner stays disabled until the release list has loaded.
        waitFor { sp.isEnabled }
        val s = { r: Int -> act.getString(r) }
        assertEquals(listOf("v30 (30) · " + s(R.string.versions_newer), "v26 (26) · " + s(R.string.versions_installed),
            "v24 (24) · " + s(R.string.versions_older)), (0 until sp.count).map { sp.getItemAtPosition(it) })
        val install = root.byText(R.string.versions_install); val status = root.byText(R.string.versions_same)
        val notes = root.text("n26").single()
        // The installed release, 26, is selected initially, and install is disabled for it.
        assertEquals(1, sp.selectedItemPosition); assertFalse(install.isEnabled)
        // Selecting the newer release and advancing the looper by 100 ms updates the notes, clears
        // the status and enables install.
        sp.setSelection(0); shadowOf(act.mainLooper).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("n30", ""), listOf(notes.text, status.text).map { it.toString() })
        assertTrue(install.isEnabled)
        upd.add(rel(31)); click(root.byText(R.string.versions_refresh))
        waitFor { sp.count == 4 }
        upd.stop(); click(root.byText(R.string.versions_refresh))
        // When a refresh fails, the status shows the failure and the earlier list of four entries
        // is kept.
        waitFor { status.text == s(R.string.versions_failed) }
        assertEquals(4, sp.count)
    }

    @Test fun searchShowsOnlyMatchingRowsOrTheNoneMessage() {
        open()
        val q = views(root).filterIsInstance<EditText>().first { it.hint == act.getString(R.string.settings_search) }
        val none = root.byText(R.string.settings_search_none)
        val rows = listOf(R.string.keep_awake, R.string.restore_last_screen, R.string.kiosk_mode, R.string.sec_operation)
            .map { root.byText(it) } + (root.byText(R.string.ch_new_order).parent as View)
        // Each result lists the visibility of the five rows followed by the "none" message.
        fun shown(query: String) = q.setText(query).let { (rows + none).map { it.visibility == VISIBLE } }
        assertEquals(listOf(true, true, false, false, false, false), shown("SCREEN ON"))
        assertEquals(listOf(false, false, false, false, true, false), shown("voice"))
        // When nothing matches, every row is hidden and only the "none" message is shown.
        assertEquals(listOf(false, false, false, false, false, true), shown("zzz"))
        // An empty query shows every row and hides the "none" message.
        assertEquals(listOf(true, true, true, true, true, false), shown(""))
    }
}
