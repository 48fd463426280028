package store.ra3i.vpos.util

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security

/**
 * Opens the app's HTTP connections to the server; callers set method and timeouts.
 */
object Net {
    /**
     * An HttpURLConnection for [url]. With [forceFresh] (see Fleet.wantsFresh) the request asks
     * for a non-persistent connection ("Connection: close") and skips caches, so a stale pooled
     * socket is not reused.
     */
    @Suppress("UNUSED_PARAMETER")
    fun open(ctx: Context, url: String, forceFresh: Boolean = false): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        if (forceFresh) {
            conn.useCaches = false
            conn.setRequestProperty("Connection", "close")
        }
        return conn
    }

    /**
     * Short DNS cache for the process (30 s, failures 5 s), so a server that moved to a new
     * address is found again without restarting the app.
     */
    fun tuneDnsCache() {
        try {
            Security.setProperty("networkaddress.cache.ttl", "30")
            Security.setProperty("networkaddress.cache.negative.ttl", "5")
        } catch (_: Exception) {
        }
    }
}
