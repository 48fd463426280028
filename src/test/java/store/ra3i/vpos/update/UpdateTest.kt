/*
 * Tests the app's update flow against a local UpdateServer: the manual menu check, the startup
 * dialog and its Later deferral, UpdateScheduler's six-hour poll and its reset when a network
 * returns, the APK download handed to the installer, and the version list. Before each test, up()
 * starts the server and clears the FileProvider root cache and the PrinterManager singleton. It
 * then seeds a loopback invoice printer, so activities started here find no state left over from
 * earlier tests.
 */
package store.ra3i.vpos.update

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.prefs
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.stubs.UpdateServer
import store.ra3i.vpos.ui.MainActivity
import store.ra3i.vpos.waitFor

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val server = UpdateServer()
    /**
     * This is a getter, read afresh at each use, so each time check compares against the moment of
     * its own assertion.
     */
    private val now get() = System.currentTimeMillis()
    private val hour = 3_600_000L

    /** A minimal APK: a zip holding a manifest, padded past the checker's size floor. */
    private val apk = ByteArrayOutputStream().also { b ->
        ZipOutputStream(b).use { z ->
            z.putNextEntry(ZipEntry("AndroidManifest.xml")); z.write(ByteArray(64))
            // Random bytes hardly compress, so 210,000 of them keep the zip above the size floor.
            // Seed 1 makes them the same on every run.
            z.putNextEntry(ZipEntry("classes.dex")); z.write(Random(1).nextBytes(210_000))
        }
    }.toByteArray()

    /**
     * Each release points at /downloads/v-pos-<build>.apk. The second notes text carries the build
     * number, so the dialog message can be matched to a release. toInfo(false) yields that text,
     * while toInfo(true) yields the first notes text.
     */
    private fun release(build: Int, installable: Boolean = true) =
        ReleaseEntry("v$build", build, "/downloads/v-pos-$build.apk", "ملاحظات", "notes $build", installable)

    @Before fun up() {
        server.start()
        // FileProvider keeps its roots in a static map: drop the previous test's cache dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The activity pings the invoice printer: a loopback one instead of the seeded LAN default
        PrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        prefs().printersJson = """[{"id":"p1","name":"P","type":"NETWORK","ip":"127.0.0.1","port":9,"role":"invoice"}]"""
    }
    @After fun down() { server.stop() }

    /**
     * setup() runs create, start and resume, which starts the startup update check.
     */
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun AlertDialog.text(b: Int) = getButton(b).text.toString()
    private fun AlertDialog.shown(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Depth-first search for the first TextView whose text equals t. It is used to reach the menu
     * row by its label.
     */
    private fun View.find(t: String): View? = if (this is TextView && text == t) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(t) } }
    /**
     * Reads started activities until one has ACTION_VIEW. It returns null once the queue is empty,
     * which the download test uses to prove no installer was launched.
     */
    private fun installer(): Intent? = generateSequence { shadowOf(app).nextStartedActivity }
        .firstOrNull { it.action == Intent.ACTION_VIEW }

    @Test
    fun manualCheckPromptsOnlyForNewerBuildAndDownloadInstalls() {
        // With only build 26 published, the manual check must answer with the latest-version toast
        // and show no dialog.
        server.add(release(26), apk)
        // Build 30 was put off with "Later": the silent checks at start keep quiet, the manual one does not.
        prefs().updateDeferredBuild = 30; prefs().updateDeferredAt = now
        val a = main()
        // The click goes to the parent of the label's TextView.
        val manual = { (a.window.decorView.find(a.getString(R.string.menu_check_update))!!.parent as View).performClick() }
        manual()
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.latest_version) }
        assertNull(dialog())
        server.add(release(30), apk)
        // Build 30 is deferred by the prefs above, yet the manual check still shows its dialog.
        manual()
        waitFor { dialog() != null }
        val d = dialog()!!
        assertEquals(a.getString(R.string.update_available, "v30"), d.shown(androidx.appcompat.R.id.alertTitle))
        assertEquals("notes 30", d.shown(android.R.id.message))
        assertEquals(a.getString(R.string.download), d.text(BUTTON_POSITIVE))
        assertEquals(a.getString(R.string.cancel), d.text(BUTTON_NEGATIVE))
        d.getButton(BUTTON_POSITIVE).performClick()
        var i: Intent? = null
        waitFor { installer()?.also { i = it } != null }
        // The installer gets a content URI under the app's fileprovider authority for the file in
        // downloads.
        assertEquals("content://store.ra3i.vpos.fileprovider/downloads/v-pos-30.apk", i!!.data.toString())
    }

    @Test
    fun sixHourScheduleAndLaterDefersThatBuildForADay() {
        server.add(release(30), apk)
        // The controller is kept so the activity can be torn down after the dialog is answered,
        // before UpdateScheduler is polled directly.
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { dialog() != null }
        val d = dialog()!!
        assertEquals(ctl.get().getString(R.string.update_later), d.text(BUTTON_NEGATIVE))
        d.getButton(BUTTON_NEGATIVE).performClick(); idle()
        ctl.pause().stop().destroy()
        val p = prefs()
        assertEquals(30, p.updateDeferredBuild)
        assertTrue(now - p.updateDeferredAt < 5000)
        runBlocking {
            // One minute short of six hours the poll must not check, which lastUpdateCheckAt
            // staying unchanged proves.
            p.lastUpdateCheckAt = now - 6 * hour + 60_000
            val at = p.lastUpdateCheckAt
            assertNull(UpdateScheduler.poll(app))           // not due: no check made
            assertEquals(at, p.lastUpdateCheckAt)
            // One second past six hours the check runs and stamps the time. Build 30 is still
            // within its 24-hour deferral, so the poll returns null.
            p.lastUpdateCheckAt = now - 6 * hour - 1000
            assertNull(UpdateScheduler.poll(app))           // due, checked, but 30 is deferred
            assertTrue(now - p.lastUpdateCheckAt < 5000)
            // Zeroing the check time makes the poll due. With the deferral just over 24 hours old,
            // build 30 is offered again.
            p.lastUpdateCheckAt = 0; p.updateDeferredAt = now - 24 * hour - 1000
            assertEquals(30, UpdateScheduler.poll(app)?.build)   // a day later it is offered again
            // With the deferral fresh again, publishing 31 shows that a deferral holds only for
            // the build it names.
            p.lastUpdateCheckAt = 0; p.updateDeferredAt = now
            server.add(release(31), apk)
            assertEquals(31, UpdateScheduler.poll(app)?.build)   // a newer build is not deferred
            p.lastUpdateCheckAt = 0; p.autoUpdateCheck = false
            assertNull(UpdateScheduler.poll(app))
        }
    }

    @Test
    fun networkReturningMakesTheNextMinutePollCheck() {
        server.add(release(30), apk)
        prefs().lastUpdateCheckAt = now
        val a = main()
        waitFor { dialog() != null }                         // the startup check
        val first = dialog()
        val cm = a.getSystemService(ConnectivityManager::class.java)
        // Reports a network as available to every registered callback. The app must zero
        // lastUpdateCheckAt in response, which makes the next poll due.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        idle()
        assertEquals(0L, prefs().lastUpdateCheckAt)
        // Advancing the main looper 61 seconds runs that poll, which checks again and shows a new
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))   // the next minute poll
        waitFor { dialog() !== first }
        assertTrue(now - prefs().lastUpdateCheckAt < 10_000)
        // With auto checks off, a reconnect leaves the check time at 5.
        prefs().autoUpdateCheck = false; prefs().lastUpdateCheckAt = 5
        UpdateScheduler.recheckOnConnect(app)
        assertEquals(5L, prefs().lastUpdateCheckAt)
    }

    @Test
    fun downloadHandsApkToInstallerAndRefusesOtherFiles() = runBlocking {
        server.add(release(30), apk)
        // Build 31 serves 250,000 '<' bytes and build 32 serves the first 4,096 bytes of the valid
        // APK. Both must be refused and leave no file behind.
        server.add(release(31), ByteArray(250_000) { '<'.code.toByte() })  // e.g. an HTML error page
        server.add(release(32), apk.copyOf(4096))                            // a cut-off download
        // Null means success; a failure returns a message string.
        assertNull(UpdateChecker.downloadAndInstall(app, release(30).toInfo(false)))
        val i = installer()!!
        assertEquals("content://store.ra3i.vpos.fileprovider/downloads/v-pos-30.apk", i.data.toString())
        assertEquals("application/vnd.android.package-archive", i.type)
        assertTrue(i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The cached file must match the served bytes exactly.
        assertArrayEquals(apk, File(app.cacheDir, "downloads/v-pos-30.apk").readBytes())
        for (b in 31..32) {
            assertEquals(app.getString(R.string.versions_not_available),
                UpdateChecker.downloadAndInstall(app, release(b).toInfo(false)))
            assertFalse(File(app.cacheDir, "downloads/v-pos-$b.apk").exists())
        }
        assertNull(installer())
    }

    @Test
    fun versionListKeepsInstallableNewestFirst() = runBlocking {
        // Build 31 is not installable, so the list must drop it and sort the rest by build,
        // descending, whatever order they were published in.
        listOf(release(24), release(31, installable = false), release(30), release(28)).forEach { server.add(it) }
        val list = UpdateChecker.listVersions(app)
        assertEquals(listOf(30, 28, 24), list.map { it.build })
        assertEquals(VersionInfo("v30", 30, "/downloads/v-pos-30.apk", "ملاحظات"), list[0].toInfo(true))
        // With the server down, the list comes back empty.
        server.stop()
        assertEquals(emptyList<ReleaseEntry>(), UpdateChecker.listVersions(app))
    }
}
