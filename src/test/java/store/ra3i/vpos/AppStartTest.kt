/*
 * Launches the app on a new install under Robolectric and checks where it starts: the application
 * is VPosApp, the launcher intent names MainActivity, whose WebView loads the offline page, and
 * the next activity it starts is SetupActivity.
 */
package store.ra3i.vpos

import android.content.Intent
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.ra3i.vpos.ui.MainActivity
import store.ra3i.vpos.ui.SetupActivity

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherStartsOnNewInstall() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is VPosApp)
        localPrinter()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        // Runs the main looper so that work posted during setup has run before the checks read the
        // WebView and the started activities.
        idle()
        assertTrue(shadowOf(ctl.get().findViewById<WebView>(R.id.webView)).lastLoadedUrl.contains("offline.html"))
        val next: Intent? = shadowOf(ctl.get()).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next?.component?.className)
    }
}
