package store.ra3i.vpos.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import store.ra3i.vpos.R
import store.ra3i.vpos.net.Events
import store.ra3i.vpos.notify.Alerts
import store.ra3i.vpos.notify.Channels
import store.ra3i.vpos.notify.Notifier
import store.ra3i.vpos.printing.PrintQueue
import store.ra3i.vpos.util.Fleet
import store.ra3i.vpos.util.Net
import store.ra3i.vpos.util.NetUtil
import store.ra3i.vpos.util.Prefs

/**
 * Foreground service with a persistent low-priority notification.
 *
 * One polling loop drives everything:
 *  – a fleet heartbeat about every 60 s that checks in and applies any
 *    pending command;
 *  – event polling every FAST_MS while the app is in the foreground and
 *    every SLOW_MS otherwise, handing each new event to Alerts;
 *  – long-lived alerts (printer offline, server unreachable, unsynced
 *    sales), posted when the condition appears and dismissed when it clears.
 */
class VposService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope. IO keeps network calls off
     * the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    // Whether the "server unreachable" alert is currently up (one alert per outage).
    private var serverDownNotified = false

    override fun onCreate() {
        super.onCreate()
        // The channels must exist before notification() builds on Channels.SERVICE in
        // onStartCommand.
        Channels.ensure(this)
        Net.tuneDnsCache()
        registerNetworkCallback()
    }

    // When a default network becomes available, arm fresh connections and
    // force a heartbeat on the next tick. Best-effort: no-op on failure.
    private fun registerNetworkCallback() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Fleet.armFreshConnections()
                    // Runs on a system callback thread, which is why lastHeartbeatAt is @Volatile.
                    lastHeartbeatAt = 0L          // next tick checks in at once
                }
            }
            // Below N no callback is registered and netCallback stays null, so unregistering does
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                cm.registerDefaultNetworkCallback(cb)
                netCallback = cb
            }
        } catch (_: Exception) { /* best-effort */ }
    }

    private fun unregisterNetworkCallback() {
        try {
            val cm = getSystemService(ConnectivityManager::class.java)
            netCallback?.let { cm?.unregisterNetworkCallback(it) }
        } catch (_: Exception) { /* best-effort */ }
        // Cleared even if unregistering throws.
        netCallback = null
    }
    // Time of the last heartbeat attempt; 0 makes the next tick check in at once.
    @Volatile private var lastHeartbeatAt = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // NOT_STICKY here so the OS does not recreate a service that was asked to stop.
            ACTION_STOP -> { stopLoop(); stopForegroundCompat(); stopSelf(); return START_NOT_STICKY }
            ACTION_FOREGROUND -> appInForeground = true
            ACTION_BACKGROUND -> appInForeground = false
        }
        // Runs for every start command, including the foreground/background ones. On O+
        // startForegroundService requires startForeground to follow.
        promoteToForeground()
        // Safe to repeat, because startLoop returns while the loop is active.
        startLoop()
        // STICKY → the OS recreates the service after a process kill.
        return START_STICKY
    }

    // The task was removed: treat the app as backgrounded.
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        appInForeground = false
    }

    override fun onDestroy() {
        // Cleared first, so isRunning() is false during teardown.
        running = false
        unregisterNetworkCallback()
        stopLoop()
        // After this the scope cannot launch again, so this instance can never restart its loop.
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun promoteToForeground() {
        val notif = notification()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(Notifier.ID_SERVICE, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                @Suppress("DEPRECATION")
                startForeground(Notifier.ID_SERVICE, notif)
            }
            // running is true only if the foreground promotion succeeded.
            running = true
        } catch (_: Exception) {
            // Promotion was refused; the service is not running in the foreground.
            running = false
        }
    }

    private fun notification(): Notification =
        NotificationCompat.Builder(this, Channels.SERVICE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.svc_title))
            .setContentText(getString(R.string.svc_body))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setSilent(true)
            .setShowWhen(false)
            .setContentIntent(Notifier.openIntent(this))
            .build()

    private fun stopForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE)
        else @Suppress("DEPRECATION") stopForeground(true)
    }

    private fun startLoop() {
        // Duplicate start commands never launch a second loop.
        if (job?.isActive == true) return
        job = scope.launch {
            val prefs = Prefs.get(this@VposService)
            while (true) {
                // Fleet heartbeat on its own ~60 s cadence, independent of the
                // poll interval; the first iteration beats immediately.
                run {
                    val now = System.currentTimeMillis()
                    if (now - lastHeartbeatAt >= HEARTBEAT_EVERY_MS) {
                        // Set before the call, so a failed check-in still waits the full interval.
                        lastHeartbeatAt = now
                        heartbeat(prefs)
                    }
                }
                // Pull new alert-worthy events first.
                pollEvents(prefs)
                // Then evaluate the long-lived conditions on fresh signals.
                watchPrinter(prefs)
                watchServer()
                watchUnsynced(prefs)
                // The heartbeat rides these ticks. With 8 s ticks the first tick at or past 60 s
                // is at 64 s. With 30 s ticks every second tick beats.
                delay(if (appInForeground) FAST_MS else SLOW_MS)
            }
        }
    }

    private fun stopLoop() {
        job?.cancel()
        job = null
    }

    /**
     * One fleet check-in; applies the command it returns, if any.
     * Best-effort — a failed check-in just ticks again. Network stays off
     * the main thread (the loop runs on Dispatchers.IO).
     */
    private suspend fun heartbeat(prefs: Prefs) {
        // A failed check-in returns early, so no command is applied on that tick.
        val cmd = try { Fleet.checkin(this) } catch (_: Exception) { return }
        try {
            cmd.command?.let { FleetCommands.handle(this, it, cmd.payload) }
        } catch (_: Exception) {}
    }

    private suspend fun pollEvents(prefs: Prefs) {
        // A fetch failure or null batch leaves the watermark unchanged.
        val batch = try { Events.fetch(this) } catch (_: Exception) { null } ?: return
        if (batch.events.isEmpty()) {
            // No events: still advance the watermark to the batch cursor.
            if (batch.cursor > prefs.lastEventId) prefs.lastEventId = batch.cursor
            return
        }
        for (e in batch.events) {
            try { Alerts.handle(this, e) } catch (_: Exception) {}   // a failing handler doesn't stop the watermark
            // It advances even if the handler threw, so a failing event is not handled again.
            if (e.id > prefs.lastEventId) prefs.lastEventId = e.id
        }
    }

    /** Posts one "server down" alert once Fleet reports SERVER_DOWN_FAILS
     *  consecutive failures while the device is online, and dismisses it
     *  when the failure count drops back to zero. */
    private fun watchServer() {
        val failures = Fleet.consecutiveFailures
        // Only a count of zero dismisses the alert. Counts between 1 and the threshold keep the
        // current state.
        if (failures == 0) {
            if (serverDownNotified) {
                serverDownNotified = false
                Notifier.cancel(this, Notifier.ID_SERVER)
            }
            return
        }
        // The alert never fires while offline. If the count is still at or above 5 when the device
        // comes back online, it fires then.
        if (failures >= SERVER_DOWN_FAILS && !serverDownNotified &&
            NetUtil.isOnline(this)
        ) {
            serverDownNotified = true
            Notifier.simple(
                this, Notifier.ID_SERVER, Channels.SYSTEM,
                getString(R.string.notif_server_down_title),
                getString(R.string.notif_server_down_body),
            )
        }
    }

    private fun watchPrinter(prefs: Prefs) {
        // Unknown state changes nothing, neither lastPrinterUp nor the alert.
        val up = Fleet.lastPrinterOnline ?: return   // null = printer state unknown
        // Only transitions post or cancel, so a printer that stays down alerts once.
        if (up == prefs.lastPrinterUp) return        // no state change → no-op
        prefs.lastPrinterUp = up
        if (up) { Notifier.cancel(this, Notifier.ID_PRINTER); return }
        // Went from up → down.
        val pending = try { PrintQueue.size() } catch (_: Exception) { 0 }
        val body = if (pending > 0) getString(R.string.notif_printer_down_queued, pending)
                   else getString(R.string.notif_printer_down_body)
        Notifier.simple(this, Notifier.ID_PRINTER, Channels.PRINTER,
            getString(R.string.notif_printer_down_title), body)
    }

    private fun watchUnsynced(prefs: Prefs) {
        val n = prefs.unsyncedSales
        // Cancel runs on every tick while the count is zero or less.
        if (n <= 0) {
            Notifier.cancel(this, Notifier.ID_SYNC)    // condition cleared → dismiss
            return
        }
        // n picks the plural form and also fills the format argument.
        val body = resources.getQuantityString(R.plurals.notif_unsynced_body, n, n)
        // Re-posted every tick while n > 0 so the count stays current. onlyAlertOnce is set for
        // these repeats.
        Notifier.simple(this, Notifier.ID_SYNC, Channels.SYNC,
            getString(R.string.notif_unsynced_title), body,
            ongoing = true, onlyAlertOnce = true)
    }

    companion object {
        const val ACTION_START = "vpos.service.START"
        const val ACTION_STOP = "vpos.service.STOP"
        const val ACTION_FOREGROUND = "vpos.service.APP_FOREGROUND"
        const val ACTION_BACKGROUND = "vpos.service.APP_BACKGROUND"

        // Heartbeat cadence (fleet check-in + command pickup) — one beat per
        // this many ms, independent of the fast/slow event-poll intervals.
        private const val HEARTBEAT_EVERY_MS = 60_000L

        // Loop sleep while the app is in the foreground / background.
        private const val FAST_MS = 8_000L
        private const val SLOW_MS = 30_000L

        // Consecutive fleet failures before the "server unreachable" alert fires.
        private const val SERVER_DOWN_FAILS = 5

        /**
         * Lives in the companion, so the value is shared by the whole process, not tied to one
         * instance.
         */
        @Volatile private var running: Boolean = false
        fun isRunning(): Boolean = running

        // Whether the app is in the foreground; selects FAST_MS or SLOW_MS.
        @Volatile private var appInForeground: Boolean = false

        fun start(ctx: Context) {
            // Does nothing when the background service is disabled.
            if (!Prefs.get(ctx).backgroundService) return
            val i = Intent(ctx, VposService::class.java).setAction(ACTION_START)
            try {
                // On O+ a background start must use startForegroundService. Start failures are
                // swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
                else ctx.startService(i)
            } catch (_: Exception) {}
        }

        fun stop(ctx: Context) {
            try {
                // If the service is not running, this creates it (onCreate runs) just to stop it
                // at once through ACTION_STOP.
                ctx.startService(Intent(ctx, VposService::class.java).setAction(ACTION_STOP))
            } catch (_: Exception) {}
        }

        /** Records whether the app is in the foreground and tells the service. */
        fun setAppForeground(ctx: Context, foreground: Boolean) {
            // Set directly, so the loop sees the change at its next delay even if startService
            // throws.
            appInForeground = foreground
            try {
                // This intent also runs promoteToForeground and startLoop, so it starts the
                // service if it is not running.
                ctx.startService(
                    Intent(ctx, VposService::class.java)
                        .setAction(if (foreground) ACTION_FOREGROUND else ACTION_BACKGROUND)
                )
            } catch (_: Exception) {}
        }
    }
}
