package store.ra3i.vpos

import android.content.Intent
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
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val ctl = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val next: Intent? = shadowOf(ctl.get()).nextStartedActivity
        println("next=" + next)
    }
}
