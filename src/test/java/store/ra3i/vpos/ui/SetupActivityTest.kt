/*
 * Drives the setup wizard under Robolectric by finding the only text field and the Next or Finish
 * button in the live view tree at each step, then checks what the wizard saved. Bad server entries
 * must keep the wizard on the same field with an error. Three good answers then fill in the server
 * URL, the invoice printer IP and the PIN, and the activity finishes.
 */
package store.ra3i.vpos.ui

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.prefs

@RunWith(RobolectricTestRunner::class)
class SetupActivityTest {
    /**
     * Flattens the tree depth-first, parent before children. The lambdas below call it again after
     * every click, because each step can replace the views on screen.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test
    fun wizardRefusesBadServerThenStoresAndFinishes() {
        val act = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val all = { views(act.window.decorView) }
        val field = { all().filterIsInstance<EditText>().single() }
        val next = { all().filterIsInstance<Button>().first { it.text == act.getString(R.string.setup_next) || it.text == act.getString(R.string.setup_finish) } }
        val server = field()
        // The error is cleared before each click, so the assertion proves this click set it. The
        // same EditText instance must remain, which shows the wizard did not advance.
        for (bad in listOf("", "bad host", ":8080", "https://")) {
            server.setText(bad); server.error = null
            next().performClick(); idle()
            assertEquals(bad, act.getString(R.string.setup_server_required), server.error?.toString())
            assertSame(server, field())
        }
        // The steps take these values in order: server, printer IP, then PIN. The activity must
        // not finish before the last click.
        for (v in listOf("127.0.0.1:8080", "127.0.0.1", "1234")) {
            val f = field(); assertFalse(act.isFinishing)
            f.setText(v); next().performClick(); idle()
        }
        val p = prefs()
        // The bare host and port gain https and the /app/pos path.
        assertEquals("https://127.0.0.1:8080/app/pos", p.serverUrl)
        assertEquals("127.0.0.1", PrinterManager.get(app).active("invoice")!!.ip)
        assertEquals("1234", p.pinCode)
        assertTrue(p.pinEnabled && p.setupDone && act.isFinishing)
    }
}
