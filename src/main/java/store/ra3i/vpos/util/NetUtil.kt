package store.ra3i.vpos.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.ra3i.vpos.R
import store.ra3i.vpos.printing.PrinterDiscovery

/**
 * Network facts for the status chip, the health dialog and the offline page.
 */
object NetUtil {
    private const val PROBE_TIMEOUT = 3_000

    /** Capabilities of the active network, or null when there is none. */
    private fun caps(ctx: Context): NetworkCapabilities? = try {
        val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
    } catch (_: Exception) { null }

    /** True when the active network offers internet (validation is not required). */
    fun isOnline(ctx: Context): Boolean =
        caps(ctx)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

    /** Short label of the active connection: Wi-Fi, Ethernet, Mobile, or offline. */
    fun connectionType(ctx: Context): String {
        val c = caps(ctx)
        if (c == null || !c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return ctx.getString(R.string.status_offline)
        }
        return when {
            c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            else -> "Network"
        }
    }

    /** The device's IPv4 on the active link, found as printer discovery finds it; "" if none. */
    fun localIp(ctx: Context): String = PrinterDiscovery.localIpv4(ctx).orEmpty()

    /**
     * Time in ms of one HEAD request to [origin] (any HTTP answer counts), or null when the
     * server cannot be reached. Runs on IO.
     */
    suspend fun serverLatencyMs(origin: String): Long? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            val t0 = SystemClock.elapsedRealtime()
            conn = (URL(origin).openConnection() as HttpURLConnection).apply {
                requestMethod = "HEAD"
                connectTimeout = PROBE_TIMEOUT
                readTimeout = PROBE_TIMEOUT
                instanceFollowRedirects = false // one request, not a redirect chain
                useCaches = false
            }
            val code = conn.responseCode
            if (code > 0) SystemClock.elapsedRealtime() - t0 else null
        } catch (_: Exception) {
            null
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }
}
