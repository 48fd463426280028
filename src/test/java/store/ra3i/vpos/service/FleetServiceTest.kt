/*
 * Drives the background side under Robolectric against a local FleetServer: VposService check-ins
 * and event polling, fleet commands, status notifications, escalation timers, the boot receiver,
 * the shift summary alarm and speech. Each test gets its own server, a SYSTEM invoice printer and
 * a serverUrl on that server, and setUp also clears the PrinterManager singleton. Services go
 * through start(), which records every controller so tearDown can destroy it, while tick() runs
 * one whole loop pass and joins it before assertions. Delays are reached by advancing the main
 * looper clock with later().
 */
package store.ra3i.vpos.service

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.net.Events
import store.ra3i.vpos.notify.Channels
import store.ra3i.vpos.notify.Escalation
import store.ra3i.vpos.notify.ShiftSummary
import store.ra3i.vpos.notify.Speech
import store.ra3i.vpos.prefs
import store.ra3i.vpos.printing.PrinterManager
import store.ra3i.vpos.stubs.FleetServer
import store.ra3i.vpos.util.DeviceId
import store.ra3i.vpos.util.Fleet
import store.ra3i.vpos.util.Stats
import store.ra3i.vpos.waitFor

@RunWith(RobolectricTestRunner::class)
class FleetServiceTest {
    /**
     * Started when the test instance is built and stopped in tearDown, so every test has its own
     * port, queues and tokens.
     */
    private val server = FleetServer().start()
    /**
     * Holds every controller start() makes; tearDown destroys them so no service loop outlives its
     * test.
     */
    private val started = ArrayList<ServiceController<VposService>>()
    /**
     * A getter, so each read reaches the current Application's NotificationManager shadow.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The server keys commands, events, tokens and reports by this id.
     */
    private val id get() = DeviceId.get(app)

    @Before fun setUp() {
        // Singletons keep the first test's Application; give them this one's.
        static(PrinterManager::class.java, "instance", null)
        printer("SYSTEM", 0)
        prefs().serverUrl = server.origin + "/app/pos"
    }

    /**
     * Escalation timers are disarmed too, since they are not tied to the destroyed services.
     */
    @After fun tearDown() { started.forEach { it.destroy() }; Escalation.disarmAll(app); server.stop() }

    /**
     * Writes a static field through reflection; used to reset singletons and Speech state between
     * tests.
     */
    private fun static(c: Class<*>, f: String, v: Any?) = c.getDeclaredField(f).apply { isAccessible = true }.set(null, v)
    private fun printer(type: String, port: Int) {
        prefs().printersJson = """[{"id":"p1","name":"P","type":"$type","ip":"127.0.0.1","port":$port,"role":"invoice"}]"""
    }
    private fun s(res: Int, vararg a: Any) = app.getString(res, *a)
    /**
     * Reads the title by default; returns null when no notification has that id.
     */
    private fun text(nid: Int, key: String = Notification.EXTRA_TITLE) =
        nm.getNotification(nid)?.extras?.getCharSequence(key)?.toString()
    private fun channel(nid: Int) = nm.getNotification(nid)?.channelId
    /**
     * Check-in is a suspend call, so it runs to completion on the test thread.
     */
    private fun checkin() = runBlocking { Fleet.checkin(app) }
    /**
     * Advances the main looper clock by sec seconds and runs every task that falls due, which is
     * how escalation delays are reached.
     */
    private fun later(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    // The service as Android starts it; each new instance checks in at once, then polls and watches.
    private fun start(action: String = VposService.ACTION_START) =
        Robolectric.buildService(VposService::class.java, Intent(app, VposService::class.java).setAction(action))
            .create().startCommand(0, 1).also { started.add(it) }

    // One pass of a fresh service; its loop is over before the test goes on.
    private fun tick(until: () -> Boolean) {
        val c = start()
        waitFor(cond = until)
        // The loop's coroutine Job is read from the private job field while the service is still
        // alive.
        val loop = VposService::class.java.getDeclaredField("job").apply { isAccessible = true }.get(c.get()) as Job
        c.destroy(); started.remove(c)
        // Destroying the service ends the loop; the join waits up to 10 s, so a loop that keeps
        // running fails the test instead of hanging it.
        runBlocking { withTimeout(10_000) { loop.join() } }
    }

    @Test fun tickChecksInAndRunsCommands() {
        prefs().deviceName = "Till 1"
        server.queueCommand(id, "toast", "Close the till")
        server.queueCommand(id, "reload", "now")
        val got = ArrayList<Intent>()
        val r = object : BroadcastReceiver() { override fun onReceive(c: Context?, i: Intent) { got.add(i) } }
        val lbm = LocalBroadcastManager.getInstance(app)
        lbm.registerReceiver(r, IntentFilter("vpos.fleet.COMMAND"))
        // The receiver is removed in finally, so a failed assertion cannot leave it registered for
        // later tests.
        try {
            // A toast command is shown as notification 1004, with the admin title and the payload
            // as its text.
            tick { text(1004) != null }
            // The same pass checked in, storing the token the server issued and reporting the
            // device name and the printer as online.
            assertEquals(server.tokenOf(id), prefs().deviceToken)
            assertEquals(s(R.string.notif_admin_title), text(1004))
            assertEquals("Close the till", text(1004, Notification.EXTRA_TEXT))
            assertEquals("Till 1", server.reported(id)!!.getString("name"))
            assertTrue(server.reported(id)!!.getBoolean("printer_online"))
            // After the first pass only the toast has been handled; the reload is broadcast as
            // vpos.fleet.COMMAND on the next pass.
            assertTrue(got.isEmpty())
            tick { got.isNotEmpty() }
            assertEquals("reload", got[0].getStringExtra("command"))
            assertEquals("now", got[0].getStringExtra("payload"))
        } finally { lbm.unregisterReceiver(r) }
    }

    @Test fun eventsBecomeNotifications() {
        prefs().escalateOrders = true
        prefs().escalateAfterSeconds = 30
        tick { prefs().deviceToken.isNotEmpty() }
        // Queues an event with Arabic and English titles and bodies plus a payload, and returns
        // its id, which the lastEventId cursor is compared with.
        fun ev(type: String, pr: String, en: String, p: String) =
            server.queueEvent(id, type, pr, "عربي", "عربي", en, "$en.", JSONObject(p))
        ev("new_order", "normal", "Order 8", """{"order_id":8}""")
        ev("new_order", "high", "Order 7", """{"order_id":7}""")
        var last = ev("waiter_call", "normal", "Table 5", """{"call_id":3,"table":"5"}""")
        tick { prefs().lastEventId >= last }
        // Order notifications use 20000 plus order_id and waiter calls 30000 plus call_id, so
        // these land on 20007, 20008 and 30003.
        assertEquals("Order 7", text(20007))
        assertEquals(Channels.NEW_ORDER, channel(20008))
        assertEquals("Table 5", text(30003))
        assertEquals(Channels.WAITER_CALL, channel(30003))
        // With a 30 s escalation delay nothing rings at 29 s, and ringing starts at 30 s.
        later(29); assertFalse(Escalation.isRinging)
        later(1); assertTrue(Escalation.isRinging)
        ev("order_ready", "normal", "Order 8 ready", """{"order_id":8}""")
        last = ev("cancel_alert", "normal", "", """{"order_id":7}""")
        // order_ready for 8 reuses 20008 on the ORDER_READY channel, and cancel_alert for 7
        // removes 20007; after this pass nothing rings.
        tick { prefs().lastEventId >= last }
        assertFalse(Escalation.isRinging)
        assertNull(nm.getNotification(20007))
        assertEquals("Order 8 ready", text(20008))
        assertEquals(Channels.ORDER_READY, channel(20008))
    }

    @Test fun forbiddenTokenIsCleared() {
        prefs().deviceToken = "forged"
        // A token the server rejects makes fetch return null and clears the stored token.
        assertNull(runBlocking { Events.fetch(app) })
        assertEquals("", prefs().deviceToken)
        checkin()
        assertEquals(server.tokenOf(id), prefs().deviceToken)
        // A new check-in obtains the server's token, after which fetch succeeds with no events.
        assertTrue(runBlocking { Events.fetch(app) }!!.events.isEmpty())
    }

    @Test fun conditionsPostAndClear() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network internet capability before the failing check-ins.
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Started then stopped, so its port and origin point at nothing listening.
        val dead = FleetServer().start().also { it.stop() }
        printer("NETWORK", dead.port)
        prefs().serverUrl = dead.origin
        prefs().unsyncedSales = 3
        // Four failed check-ins run before the foreground service starts.
        repeat(4) { checkin() }
        start(VposService.ACTION_FOREGROUND)
        // Printer down is 1002, unsynced sales 1003 and server down 1005; all three must be
        // posted.
        waitFor { listOf(1002, 1003, 1005).all { nm.getNotification(it) != null } }
        assertEquals(s(R.string.notif_printer_down_body), text(1002, Notification.EXTRA_TEXT))
        assertEquals(s(R.string.notif_server_down_title), text(1005))
        // The unsynced body uses the plural resource with 3 as both the count and the format
        // argument.
        assertEquals(app.resources.getQuantityString(R.plurals.notif_unsynced_body, 3, 3), text(1003, Notification.EXTRA_TEXT))
        // Printer, server and sales recover; the loop's next pass (8 s in the foreground) clears all three.
        printer("NETWORK", server.port)
        prefs().serverUrl = server.origin
        prefs().unsyncedSales = 0
        checkin()
        // The 20 s limit leaves room for the next foreground pass.
        waitFor(20_000) { listOf(1002, 1003, 1005).all { nm.getNotification(it) == null } }
    }

    @Test fun bootStartsServiceOnlyWhenConfigured() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        fun boot(action: String) = BootReceiver().onReceive(app, Intent(action))
        // None of the first three broadcasts may start anything: first there is no server URL,
        // then the background service is off, then an action that starts nothing even with both
        // settings on.
        prefs().serverUrl = ""
        boot(Intent.ACTION_BOOT_COMPLETED)
        prefs().serverUrl = server.origin
        prefs().backgroundService = false
        boot(Intent.ACTION_BOOT_COMPLETED)
        prefs().backgroundService = true
        boot(Intent.ACTION_SCREEN_ON)
        assertNull(shadowOf(app).nextStartedService)
        assertNull(am.peekNextScheduledAlarm())
        // With both settings on, a package update starts VposService with ACTION_START and
        // schedules an alarm.
        boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        val i = shadowOf(app).nextStartedService
        assertEquals(VposService::class.java.name, i.component!!.className)
        assertEquals(VposService.ACTION_START, i.action)
        assertTrue(am.peekNextScheduledAlarm() != null)
    }

    @Test fun shiftSummaryAlarmPostsTodaysCounts() {
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The current hour with minutes, seconds and milliseconds zeroed, an instant that has
        // already been reached.
        val hour = Calendar.getInstance().apply { listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { set(it, 0) } }
        prefs().shiftSummaryHour = hour.get(Calendar.HOUR_OF_DAY)
        ShiftSummary.schedule(app)
        // That hour has already passed today, so the first run is the same hour tomorrow,
        // 86,400,000 ms (24 h) later.
        assertEquals(hour.timeInMillis + 86_400_000L, am.peekNextScheduledAlarm()!!.triggerAtMs)
        // Two hours on lies ahead; if it crosses midnight, Calendar moves the date as well, so
        // hour still holds the expected instant.
        hour.add(Calendar.HOUR_OF_DAY, 2)
        prefs().shiftSummaryHour = hour.get(Calendar.HOUR_OF_DAY)
        ShiftSummary.schedule(app)
        // Rescheduling replaces the earlier alarm rather than adding a second one.
        assertEquals(1, am.scheduledAlarms.size)
        val a = am.peekNextScheduledAlarm()!!
        assertEquals(hour.timeInMillis, a.triggerAtMs)
        assertEquals(AlarmManager.RTC_WAKEUP, a.type)
        // Two successful prints and one failure give 2 invoices and 3 prints in the summary.
        Stats.recordPrint(app, true); Stats.recordPrint(app, true); Stats.recordPrint(app, false)
        am.fireAlarm(a)
        waitFor { nm.getNotification(1004) != null }
        assertEquals(s(R.string.notif_shift_title), text(1004))
        assertEquals(s(R.string.notif_shift_invoices, 2) + "\n" + s(R.string.notif_shift_prints, 3), text(1004, Notification.EXTRA_TEXT))
        // Firing reschedules from the unchanged test clock, which yields the same trigger time
        // again.
        assertEquals(hour.timeInMillis, am.peekNextScheduledAlarm()!!.triggerAtMs)
    }

    @Test fun speechAnnouncesEachLine() {
        // Clears Speech's static engine and its waiting list, so this test creates the first
        // engine.
        static(Speech::class.java, "tts", null)
        (Speech::class.java.getDeclaredField("waiting").apply { isAccessible = true }.get(null) as ArrayList<*>).clear()
        fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        Speech.announceNewOrder(app, 7, false)
        // An engine that fails to initialise leads to the tts_no_engine toast.
        engine().onInitListener.onInit(TextToSpeech.ERROR); idle()
        assertEquals(s(R.string.tts_no_engine), ShadowToast.getTextOfLatestToast())
        // A second announcement creates a new engine; on successful init the waiting line is
        // spoken.
        Speech.announceNewOrder(app, 7, false)
        val t = engine()
        t.onInitListener.onInit(TextToSpeech.SUCCESS); idle()
        assertEquals("New order number 7", t.lastSpokenText)
        // Once the engine is ready, lines are spoken at once.
        Speech.announceOrderReady(app, 7, false)
        assertEquals("Order number 7 is ready", t.lastSpokenText)
        // With true the announcement is in Arabic. While no Arabic voice is available a toast is
        // shown instead, and the line is spoken once the language is added.
        Speech.announceTableCall(app, "5", true)
        assertEquals("الصوت العربي غير مثبّت", ShadowToast.getTextOfLatestToast())
        ShadowTextToSpeech.addLanguageAvailability(Locale("ar"))
        Speech.announceTableCall(app, "5", true)
        assertEquals("الطاولة 5 تطلب النادل", t.lastSpokenText)
    }

    @Test fun eventCursorNeverRewinds() {
        // Two events queued for a different device, with ids 1 and 2.
        server.queueEvent("other", "new_order"); server.queueEvent("other", "new_order")
        checkin()
        // The check-in still moves the cursor to 2. After it is set to 9, a check-in keeps 9,
        // since the server's highest id is lower.
        assertEquals(2L, prefs().lastEventId)
        prefs().lastEventId = 9
        checkin()
        assertEquals(9L, prefs().lastEventId)
    }

    @Test fun latencyRingAndFreshConnections() {
        checkin()
        // Arming requests fresh connections until the next successful check-in clears the request.
        Fleet.armFreshConnections(); assertTrue(Fleet.wantsFresh())
        checkin(); assertFalse(Fleet.wantsFresh())
        prefs().serverUrl = FleetServer().start().also { it.stop() }.origin
        // Against the dead server, one failure leaves the flag off and the second failure sets it.
        checkin(); assertFalse(Fleet.wantsFresh())
        checkin(); assertTrue(Fleet.wantsFresh())
        repeat(30) { checkin() }
        // The latency ring holds 30 samples and records each failure as -1, so after 32 failures
        // all 30 are -1.
        assertEquals(List(30) { -1L }, Fleet.latencySamples())
        prefs().serverUrl = server.origin
        checkin(); assertFalse(Fleet.wantsFresh())
        val ring = Fleet.latencySamples()
        assertEquals(30, ring.size)
        // One success pushes out the oldest sample, leaving 29 failures followed by a non-negative
        // latency.
        assertEquals(List(29) { -1L }, ring.dropLast(1))
        assertTrue(ring.last() >= 0)
    }

    @Test fun escalationTimesEachKey() {
        prefs().escalateOrders = true
        prefs().escalateAfterSeconds = 30
        // Each key has its own timer: re-arming a at 20 s moves its deadline to 50 s, while b
        // stays due at 30 s.
        Escalation.arm(app, "a", 1); Escalation.arm(app, "b", 2)
        later(20); Escalation.arm(app, "a", 1)
        later(9); assertFalse(Escalation.isRinging)
        later(1); assertTrue(Escalation.isRinging)
        // Disarming b stops the ring; a then rings at 50 s (20 + 9 + 1 + 19 + 1).
        Escalation.disarm(app, "b"); assertFalse(Escalation.isRinging)
        later(19); assertFalse(Escalation.isRinging)
        later(1); assertTrue(Escalation.isRinging)
        Escalation.disarmAll(app)
        // With an escalation delay of 0, an armed key does not ring even after 60 s.
        prefs().escalateAfterSeconds = 0
        Escalation.arm(app, "c", 3)
        later(60); assertFalse(Escalation.isRinging)
    }
}
