package store.ra3i.vpos

import android.app.Activity
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.google.gson.Gson
import store.ra3i.vpos.printing.Printer
import store.ra3i.vpos.service.VposService
import store.ra3i.vpos.stubs.FakePrinter
import store.ra3i.vpos.stubs.FleetServer
import store.ra3i.vpos.stubs.UpdateServer
import store.ra3i.vpos.ui.MainActivity
import store.ra3i.vpos.ui.SetupActivity
import store.ra3i.vpos.util.Prefs

/**
 * The start (README): runs the app as Android does, in its host, Robolectric: the application from
 * the manifest, the manifest's launcher activity, then each activity and service the app starts,
 * with the main looper kept running for -Dstart.seconds. The stand-ins of stubs/ stand in for the
 * shop's server, the update server and a network printer on 127.0.0.1; on a new install the setup
 * wizard is answered with their addresses. At the end it prints what the screen shows and saves a
 * PNG of the window to target/start/screen.png. Not part of `mvn test` (surefire excludes it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp-mdpi")
class StartApp {
    private val stack = ArrayDeque<ActivityController<out Activity>>()

    @Test
    fun start() {
        val fleet = FleetServer().start()
        val updates = UpdateServer().start()
        val printer = FakePrinter(port = 9100)
        val app = RuntimeEnvironment.getApplication()
        // The device: on Wi-Fi, with its invoice printer set to the printer stand-in.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        Prefs.get(app).printersJson = Gson().toJson(listOf(Printer("p1", "Stand-in", ip = "127.0.0.1", port = printer.port)))
        stack.addLast(Robolectric.buildActivity(MainActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup())
        var answered = false
        // Robolectric's clock is its own: the run counts ticks of 100 ms of real sleep instead.
        repeat(System.getProperty("start.seconds", "20").toInt() * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(stack.last().get()).nextStartedActivity?.let { i ->
                if (i.component?.packageName != app.packageName) return@let println("== hands off: $i")
                stack.last().pause().stop()
                @Suppress("UNCHECKED_CAST")
                stack.addLast(Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup())
            }
            (shadowOf(app).nextStartedService ?: shadowOf(stack.last().get()).nextStartedService)?.takeIf { it.component?.className == VposService::class.java.name }
                ?.let { Robolectric.buildService(VposService::class.java, it).create().startCommand(0, 1) }
            if (stack.size > 1 && stack.last().get().isFinishing) {
                stack.removeLast().pause().stop().destroy()
                stack.last().restart().resume()
            }
            val top = stack.last().get()
            if (top is SetupActivity && !answered) { answered = true; answerSetup(top, "http://127.0.0.1:${fleet.port}") }
            Thread.sleep(100)
        }
        val top = stack.last().get()
        println("== screen: ${top.javaClass.simpleName}")
        show(top.window.decorView, "  ")
        val nm = app.getSystemService(NotificationManager::class.java)
        shadowOf(nm).allNotifications.forEach {
            println("== notification: ${it.extras.getCharSequence("android.title")} | ${it.extras.getCharSequence("android.text")}")
        }
        println("== printer stand-in: ${printer.jobs.size} job(s), ${printer.received.size} bytes")
        val root = top.window.decorView
        val png = File("target/start/screen.png").apply { parentFile.mkdirs() }
        Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        println("== window saved: ${png.absolutePath}")
        updates.stop(); fleet.stop()
    }

    /** Types the stand-ins' addresses into the wizard's steps as a user would, then finishes it. */
    private fun answerSetup(a: Activity, server: String) {
        for (value in listOf(server, "127.0.0.1", "1234")) {
            shadowOf(Looper.getMainLooper()).idle()
            views(a.window.decorView).filterIsInstance<EditText>().firstOrNull { it.isShown }?.setText(value)
            views(a.window.decorView).filterIsInstance<Button>().lastOrNull { it.isShown && it.isEnabled }?.performClick()
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun show(v: View, indent: String) {
        if (!v.isShown) return
        when (v) {
            is WebView -> println("$indent[web page] ${shadowOf(v).lastLoadedUrl}")
            is EditText -> println("$indent[field] ${v.text.ifEmpty { v.hint ?: "" }}")
            is Button -> println("$indent[button] ${v.text}")
            is TextView -> if (v.text.isNotBlank()) println("$indent${v.text}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) show(v.getChildAt(i), "$indent ")
    }
}
