package store.ra3i.vpos.net

import android.content.Context
import android.net.Uri

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import store.ra3i.vpos.util.DeviceId
import store.ra3i.vpos.util.Fleet
import store.ra3i.vpos.util.Net
import store.ra3i.vpos.util.Prefs

/**
 * Client for the fleet alerts inbox (`GET /api/fleet/events`). Each event
 * carries Arabic and English title/body text plus a JSON payload.
 *
 * Returns null on any failure.
 */
object Events {

    private const val CONNECT_TIMEOUT = 10_000
    private const val READ_TIMEOUT    = 15_000

    /** One alert in the inbox. */
    data class Event(
        val id: Long,
        val type: String,
        val priority: String,
        val titleAr: String,
        val bodyAr: String,
        val titleEn: String,
        val bodyEn: String,
        val payload: JSONObject,
        val dedupeKey: String
    ) {
        /** Title in the requested UI language. */
        fun title(arabic: Boolean) = if (arabic) titleAr else titleEn
        fun body(arabic: Boolean) = if (arabic) bodyAr else bodyEn
        /** The payload's `action` value, or null when it is empty. */
        val action: String?
            get() = payload.optString("action").takeIf { it.isNotEmpty() }
    }

    data class Batch(val events: List<Event>, val cursor: Long)

    /**
     * Poll for events newer than our stored cursor. Returns null on any
     * failure (no device token, offline, bad server). A returned [Batch] with
     * an empty [Batch.events] means "nothing new".
     */
    suspend fun fetch(ctx: Context): Batch? = withContext(Dispatchers.IO) {
        val prefs = Prefs.get(ctx)
        val token = prefs.deviceToken
        val deviceId = DeviceId.get(ctx)
        /**
         * Without a server, token and device id no request is made, so callers get null rather
         * than an empty batch.
         */
        if (!prefs.hasServer || token.isEmpty() || deviceId.isEmpty()) return@withContext null
        /**
         * Only scheme, host and port are kept, so any path in the stored URL is dropped before the
         * events path is added.
         */
        val origin = origin(prefs.serverUrl) ?: return@withContext null
        val url = Uri.parse("$origin/api/fleet/events").buildUpon()
            .appendQueryParameter("device_id", deviceId)
            .appendQueryParameter("token", token)
            .appendQueryParameter("since", prefs.lastEventId.toString())
            .build().toString()

        val conn = try {
            Net.open(ctx, url, Fleet.wantsFresh()).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT
                readTimeout = READ_TIMEOUT
                setRequestProperty("Accept", "application/json")
            }
        } catch (e: Exception) { return@withContext null }

        try {
            // Once the token is cleared, every later fetch returns null at the check above until a
            // new token is stored.
            if (conn.responseCode == 403) {
                // Token rejected by the server → clear it.
                prefs.deviceToken = ""
                return@withContext null
            }
            if (conn.responseCode !in 200..299) return@withContext null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) return@withContext null
            val arr = json.optJSONArray("events")
            val events = parse(arr)
            // If the server omits cursor, the stored lastEventId is returned unchanged, so the
            // cursor never falls back to zero. fetch does not store it; the caller persists it.
            Batch(events, json.optLong("cursor", prefs.lastEventId))
        } catch (e: Exception) { null }
        finally { try { conn.disconnect() } catch (_: Exception) {} }
    }

    private fun parse(arr: JSONArray?): List<Event> {
        if (arr == null) return emptyList()
        val out = ArrayList<Event>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, not turned into empty events.
            val o = arr.optJSONObject(i) ?: continue
            out.add(Event(
                id = o.optLong("id"),
                type = o.optString("type"),
                priority = o.optString("priority", "normal"),
                titleAr = o.optString("title_ar"),
                bodyAr = o.optString("body_ar"),
                titleEn = o.optString("title_en"),
                bodyEn = o.optString("body_en"),
                payload = o.optJSONObject("payload") ?: JSONObject(),
                dedupeKey = o.optString("dedupe_key"),
            ))
        }
        return out
    }

    /** Reduce a server-stored URL to scheme://host[:port], or null if the
     *  stored value is corrupted. */
    fun origin(serverUrl: String): String? = try {
        val u = URL(serverUrl)
        val port = if (u.port > 0 && u.port != u.defaultPort) ":${u.port}" else ""
        "${u.protocol}://${u.host}$port"
    } catch (e: Exception) { null }
}
