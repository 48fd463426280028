/*
 * Checks MainActivity through Robolectric shadows, using a local FleetServer as the page origin.
 * Covered areas are home loading with the device header, last-screen restore, the offline page,
 * the top-bar menu and the kiosk action sheet, PIN locking, language and RTL, kiosk flags, the
 * file chooser, notification deep links and fleet commands sent by local broadcast. up() starts
 * the server, sets a local printer, turns the network on, unlocks, and marks setup done with
 * serverUrl at home. down() stops the server and restores the locale, app locales and night mode
 * that tests change. actions() clicks menu entries one at a time and checks each entry's own
 * effect.
 */
package store.ra3i.vpos.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as NC
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.File
import java.net.URLEncoder
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.localPrinter
import store.ra3i.vpos.notify.Escalation
import store.ra3i.vpos.prefs
import store.ra3i.vpos.service.FleetCommands
import store.ra3i.vpos.stubs.FleetServer
import store.ra3i.vpos.util.AppLock
import store.ra3i.vpos.util.LocaleManager
import store.ra3i.vpos.util.ThemeManager
import store.ra3i.vpos.waitFor

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var srv: FleetServer
    /**
     * Captured at construction, so down() can restore the default locale that the language tests
     * change.
     */
    private val loc = Locale.getDefault()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * Getters, because srv is assigned only in up().
     */
    private val home get() = srv.origin + "/app/pos"
    private val lite get() = srv.origin + "/lite-pos"
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before fun up() {
        srv = FleetServer().start(); localPrinter(); net(true); AppLock.locked = false
        prefs().apply { serverUrl = home; setupDone = true }
    }

    @After fun down() {
        srv.stop(); Locale.setDefault(loc); AppLock.locked = false
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    private fun net(on: Boolean) {
        // Turning off only deactivates the default network; turning on also gives the active
        // network Wi-Fi transport and internet capability.
        shadowOf(cm).setDefaultNetworkActive(on)
        if (on) shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NC.TRANSPORT_WIFI); shadowOf(it).addCapability(NC.NET_CAPABILITY_INTERNET)
        })
    }

    /**
     * setup() runs create, start and resume; idle then runs the work they posted to the main
     * looper.
     */
    private fun ctl(i: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, i).setup().also { idle() }
    private fun start(i: Intent? = null) = ctl(i).get()
    private fun wv(a: Activity) = a.findViewById<WebView>(R.id.webView)
    private fun web(a: Activity) = shadowOf(wv(a))
    /**
     * Drains every queued started activity and returns the class names, so each call also empties
     * the list; tests call it first to discard earlier starts.
     */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    /**
     * A one-element list, the shape started() returns when exactly one activity was launched.
     */
    private fun name(c: Class<*>) = listOf(c.name)

    /**
     * A bare GET request for u, where main selects a main-frame load or a subresource.
     */
    private fun req(u: String, main: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(u)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A host lookup failure, used for every load error in these tests.
     */
    private val err = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "down"
    }

    /** Runs each action of [labels] in turn through [click] (its index) and checks its visible effect. */
    private fun actions(a: Activity, labels: List<Int>, click: (Int) -> Unit) {
        // Drains earlier starts, so the settings and diagnostics checks see only the start their
        // own click causes.
        val s = web(a); started()
        // The reload count and toasts are reset for each action, so each check measures only that
        // click.
        labels.forEachIndexed { i, l ->
            val reloads = s.reloadInvocations; ShadowToast.reset()
            click(i); idle()
            when (l) {
                R.string.menu_reload -> assertEquals(reloads + 1, s.reloadInvocations)
                R.string.action_lite_pos -> assertEquals(lite, s.lastLoadedUrl)
                R.string.action_full_pos -> assertEquals(home, s.lastLoadedUrl)
                R.string.menu_clear_cache -> {
                    assertTrue(s.didClearCacheIncludeDiskFiles()); assertEquals(reloads + 1, s.reloadInvocations)
                    assertEquals(a.getString(R.string.cache_cleared), toast())
                }
                // Without a PIN set, locking shows the set_pin_first toast instead of locking.
                R.string.menu_lock -> assertEquals(a.getString(R.string.set_pin_first), toast())
                // The language action switches from the default to ar.
                R.string.menu_language -> assertEquals("ar", prefs().appLanguage)
                R.string.menu_settings -> assertEquals(name(SettingsActivity::class.java), started())
                R.string.menu_diagnostics -> assertEquals(name(DiagnosticsActivity::class.java), started())
                // The update check finishes after the click returns, so the latest_version toast
                // is awaited.
                R.string.menu_check_update -> waitFor { toast() == a.getString(R.string.latest_version) }
            }
        }
    }

    @Test
    fun startLoadsHomeWithDeviceHeaderRestoresLastScreenOrOpensSetup() {
        // The first load is home, sent with the X-VPOS-Device header carrying the device id.
        val a = start(); val s = web(a)
        assertEquals(home, s.lastLoadedUrl)
        assertEquals(prefs().deviceId, s.lastAdditionalHttpHeaders["X-VPOS-Device"])
        // A finished page records its URL, and the next start reloads that URL with the same
        // header and a restored_last_screen toast.
        s.webViewClient.onPageFinished(wv(a), "$lite?t=1")
        val r = web(start())
        assertEquals("$lite?t=1", r.lastLoadedUrl)
        assertEquals(prefs().deviceId, r.lastAdditionalHttpHeaders["X-VPOS-Device"])
        assertEquals(app.getString(R.string.restored_last_screen), toast())
        // With restoring turned off, start goes home again.
        prefs().restoreLastScreen = false
        assertEquals(home, web(start()).lastLoadedUrl)
        // With no server URL the offline asset loads and SetupActivity is started; started() first
        // discards earlier starts.
        prefs().serverUrl = ""; started()
        assertEquals("file:///android_asset/offline.html", web(start()).lastLoadedUrl)
        assertTrue(SetupActivity::class.java.name in started())
    }

    @Test
    fun mainFrameErrorOfflineShowsOfflinePageUntilNetworkReturns() {
        val a = start(); val s = web(a); val c = s.webViewClient
        // A main-frame error while the network is up leaves home loaded.
        c.onReceivedError(wv(a), req(lite, true), err)
        assertEquals(home, s.lastLoadedUrl)
        net(false)
        c.onReceivedError(wv(a), req("$lite/app.js", false), err)
        assertEquals(home, s.lastLoadedUrl)
        c.onReceivedError(wv(a), req(lite, true), err)
        assertEquals("file:///android_asset/offline.html?back=" + URLEncoder.encode(lite, "UTF-8"), s.lastLoadedUrl)
        net(true)
        // When a network callback reports availability, the back URL is loaded again with the
        // device header.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }; idle()
        assertEquals(lite, s.lastLoadedUrl)
        assertEquals(prefs().deviceId, s.lastAdditionalHttpHeaders["X-VPOS-Device"])
    }

    @Test
    fun topBarTitleAndMenuActions() {
        prefs().apply { deviceName = "Till 1"; branchTag = "North" }
        val a = start()
        // The title joins the device name and the branch tag with a bullet.
        assertEquals("Till 1 • North", a.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.brandBadge).visibility)
        val labels = listOf(R.string.menu_reload, R.string.menu_settings, R.string.menu_diagnostics,
            R.string.menu_clear_cache, R.string.menu_check_update, R.string.menu_lock, R.string.menu_language)
        actions(a, labels) { i ->
            a.findViewById<View>(R.id.btnMenu).performClick(); idle()
            // The menu is reopened for every click, and its ListView entries must match labels in
            // order before item i is clicked.
            val list = views(shadowOf(app).latestPopupWindow.contentView).filterIsInstance<ListView>().single()
            assertEquals(labels.map(a::getString), (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() })
            list.performItemClick(null, i, 0)
        }
    }

    @Test
    fun edgeSwipeOpensActionsSheetAndEachActionRuns() {
        prefs().kioskMode = true
        val a = start(); val sheet = a.findViewById<ViewGroup>(R.id.actionSheet)
        val edge = a.findViewById<View>(R.id.edgeCatcher)
        // A touch at the top edge dragged down to y 300 opens the action sheet.
        edge.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50f, 2f, 0))
        edge.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_MOVE, 50f, 300f, 0))
        assertEquals(View.VISIBLE, sheet.visibility)
        val grid = views(sheet).filterIsInstance<GridLayout>().single()
        val labels = listOf(R.string.menu_reload, R.string.action_lite_pos, R.string.action_full_pos,
            R.string.menu_clear_cache, R.string.menu_lock, R.string.menu_language, R.string.menu_settings,
            R.string.menu_diagnostics, R.string.menu_check_update)
        actions(a, labels) { i ->
            val cell = grid.getChildAt(i)
            // Grid cells follow the label order, and each shows its label in a single TextView.
            assertEquals(a.getString(labels[i]), views(cell).filterIsInstance<TextView>().single().text.toString())
            cell.performClick()
        }
        // One second after the actions, the sheet is hidden.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, sheet.visibility)
    }

    @Test
    fun lockNowPinScreenIdleLockAndLockOnReturn() {
        // PIN 2468 with a two-minute idle lock.
        prefs().apply { pinEnabled = true; pinCode = "2468"; idleLockMinutes = 2 }
        val c = ctl(); val a = c.get(); started()
        // The lock button locks at once and shows PinActivity.
        a.findViewById<View>(R.id.btnLock).performClick()
        assertTrue(AppLock.locked); assertEquals(name(PinActivity::class.java), started())
        val p = Robolectric.buildActivity(PinActivity::class.java).setup().get()
        val all = views(p.window.decorView)
        val input = all.filterIsInstance<EditText>().single(); val ok = all.filterIsInstance<Button>().single()
        // A wrong PIN shows wrong_pin and keeps the screen locked and open.
        input.setText("1357"); ok.performClick()
        assertTrue(all.any { it is TextView && it.text.toString() == p.getString(R.string.wrong_pin) })
        assertTrue(AppLock.locked && !p.isFinishing)
        // The right PIN unlocks and finishes PinActivity.
        input.setText("2468"); ok.performClick()
        assertTrue(!AppLock.locked && p.isFinishing)
        // User interaction at 90 s restarts the idle timer, so 90 s later (180 s in all) the app
        // is still unlocked.
        looper.idleFor(Duration.ofSeconds(90)); a.onUserInteraction(); looper.idleFor(Duration.ofSeconds(90))
        assertFalse(AppLock.locked)
        // 31 s more makes 121 s since the interaction, past the 120 s limit, so the app locks and
        // shows PinActivity.
        looper.idleFor(Duration.ofSeconds(31))
        assertTrue(AppLock.locked); assertEquals(name(PinActivity::class.java), started())
        AppLock.locked = false
        // Leaving the activity locks it, and returning shows PinActivity.
        c.pause().stop(); assertTrue(AppLock.locked)
        c.restart(); assertEquals(name(PinActivity::class.java), started())
    }

    @Test
    fun storedArabicIsRtlAndPushedIntoPageWithOneReload() {
        LocaleManager.set(app, LocaleManager.AR)
        val a = start(); val s = web(a)
        // A stored Arabic locale gives a right-to-left configuration and Arabic strings.
        assertEquals(View.LAYOUT_DIRECTION_RTL, a.resources.configuration.layoutDirection)
        assertEquals("إعادة التحميل", a.getString(R.string.menu_reload))
        // The Accept-Language header prefers ar, with en at weight 0.8.
        assertEquals("ar,en;q=0.8", s.lastAdditionalHttpHeaders["Accept-Language"])
        repeat(2) {
            s.webViewClient.onPageFinished(wv(a), lite)
            // Each finished page gets script storing language ar and dir rtl.
            assertTrue(s.lastEvaluatedJavascript.contains("setItem('language','ar')"))
            assertTrue(s.lastEvaluatedJavascript.contains("'dir','rtl'"))
            // The callback reports the page's earlier language as en; the page reloads on the
            // first pass only, so the count stays 1 after the second.
            s.lastEvaluatedJavascriptCallback.onReceiveValue("\"en\""); idle()
            assertEquals(1, s.reloadInvocations)
        }
    }

    @Test
    fun kioskKeepAwakePinningAndThemeFollowSettings() {
        prefs().apply { kioskMode = true; keepAwake = true; screenPinning = true }
        ThemeManager.set(app, ThemeManager.DARK)
        val c = ctl(); val a = c.get()
        val bar = a.findViewById<View>(R.id.topBar); val edge = a.findViewById<View>(R.id.edgeCatcher)
        // Kiosk mode hides the top bar and shows the edge catcher.
        assertEquals(View.GONE, bar.visibility); assertEquals(View.VISIBLE, edge.visibility)
        // keepAwake sets FLAG_KEEP_SCREEN_ON, screenPinning starts lock task mode, and the DARK
        // theme gives a night configuration.
        assertTrue(shadowOf(a.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertTrue(shadowOf(a).isLockTask)
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        prefs().apply { kioskMode = false; keepAwake = false; screenPinning = false }
        // Settings are read again on resume, so clearing them reverses the bar, the flag and the
        // pinning.
        c.pause().resume()
        assertEquals(View.VISIBLE, bar.visibility); assertEquals(View.GONE, edge.visibility)
        assertFalse(shadowOf(a.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertFalse(shadowOf(a).isLockTask)
    }

    @Test
    fun fileChooserAnswersEachRequestExactlyOnce() {
        // Camera permission plus an app that handles image capture make the camera option
        // available.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Cam" } })
        val c = ctl(); val a = c.get(); val chrome = web(a).webChromeClient
        // Discards result requests made during startup.
        while (shadowOf(a).nextStartedActivityForResult != null) Unit
        val got = mutableListOf<Pair<Int, List<Uri>?>>()
        fun ask(n: Int, type: String): Intent {
            // Each chooser callback is recorded under its request number n, as null or as a list
            // of Uris.
            assertTrue(chrome.onShowFileChooser(wv(a), { got += n to it?.toList() }, object : FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(type)
                override fun isCaptureEnabled() = false
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
            }))
            return shadowOf(a).nextStartedActivityForResult.intent.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        }
        // A PDF request offers no camera intent.
        assertNull(ask(1, "application/pdf").getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        val chooser = ask(2, "image/*")
        // Opening a second chooser answers the still pending first one with null.
        assertEquals(listOf(1 to null), got)
        // The camera intent's EXTRA_OUTPUT names the file for the photo, under Pictures/camera in
        // the app's external files.
        val out = (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera/" + out.lastPathSegment)
        photo.writeText("jpg")
        // RESULT_OK with no data answers request 2 with the camera output Uri.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null)
        ask(3, "image/*")
        // Starting another request does not delete the photo already handed to the page.
        assertTrue("the photo handed to the page stays on disk", photo.exists())
        c.pause().stop().destroy()
        // Destroying the activity answers the pending request 3 with null, so every request was
        // answered once.
        assertEquals(listOf(1 to null, 2 to listOf(out), 3 to null), got)
    }

    @Test
    fun notificationDeepLinkOpensServerPathAndStopsEscalation() {
        prefs().apply { escalateOrders = true; escalateAfterSeconds = 30 }
        // An order escalation armed before the deep link arrives.
        Escalation.arm(app, "order:7", 77)
        val c = ctl(Intent().putExtra("vpos.open_path", "/app/qr-ordering/7")); val a = c.get()
        // The path is loaded on the server origin, and the extra is removed from the intent.
        assertEquals(srv.origin + "/app/qr-ordering/7", web(a).lastLoadedUrl)
        assertFalse(a.intent.hasExtra("vpos.open_path"))
        // Appended to the origin, @other.test/x would turn the origin into user info in front of
        // another host, so this path must not load.
        c.newIntent(Intent().putExtra("vpos.open_path", "@other.test/x")); idle()
        assertEquals("a path naming another host is not loaded", srv.origin + "/app/qr-ordering/7", web(a).lastLoadedUrl)
        // 40 s is past the 30 s escalation, yet nothing rings, because opening the deep link
        // stopped it.
        looper.idleFor(Duration.ofSeconds(40))
        assertFalse(Escalation.isRinging)
    }

    @Test
    fun fleetCommandsByLocalBroadcast() {
        val a = start(); val s = web(a); started()
        fun cmd(c: String?, p: String? = null) {
            ShadowToast.reset()
            // Commands arrive as local broadcasts carrying command and payload extras.
            LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(FleetCommands.ACTION)
                .putExtra(FleetCommands.EXTRA_COMMAND, c).putExtra(FleetCommands.EXTRA_PAYLOAD, p)); idle()
        }
        cmd("reload"); assertEquals(1, s.reloadInvocations)
        // clear_cache clears the cache, reloads and confirms with a toast.
        cmd("clear_cache"); assertTrue(s.wasClearCacheCalled()); assertEquals(2, s.reloadInvocations)
        assertEquals(a.getString(R.string.cache_cleared), toast())
        cmd("toast", "Till 3 please"); assertEquals("Till 3 please", toast())
        // A blank toast payload and a missing command both show nothing.
        cmd("toast", " "); cmd(null, "x"); assertEquals(0, ShadowToast.shownToastCount())
        // Sets up the state the wipe must remove: a cookie, a stored last URL and a loaded lite
        // page.
        CookieManager.getInstance().setCookie(srv.origin, "sid=1"); prefs().lastUrl = lite; wv(a).loadUrl(lite)
        cmd("wipe")
        // The wipe goes home, empties lastUrl, removes the cookie and confirms with a toast.
        assertEquals(home, s.lastLoadedUrl); assertEquals("", prefs().lastUrl)
        assertNull(CookieManager.getInstance().getCookie(srv.origin))
        assertEquals(a.getString(R.string.device_data_wiped), toast())
        cmd("update"); waitFor { toast() == a.getString(R.string.latest_version) }
        prefs().apply { pinEnabled = true; pinCode = "1" }
        // With a PIN set, the lock command locks and shows PinActivity.
        cmd("lock"); assertTrue(AppLock.locked); assertEquals(name(PinActivity::class.java), started())
    }
}
