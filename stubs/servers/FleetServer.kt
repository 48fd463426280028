// Stand-in for the shop's POS server (outside code that cannot be had here), written from the app's
// calls only: the POS pages MainActivity opens, the fleet check-in (Fleet.checkin) and the alerts
// inbox (Events.fetch). Binds to 127.0.0.1 only. A run queues commands and events for a device and
// reads what the device reported. Standalone: main() serves on the port given (default 8080).
package store.ra3i.vpos.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FleetServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val port: Int get() = http.address.port
    val origin: String get() = "http://127.0.0.1:$port"

    private class Device(var token: String, var cursor: Long, var reported: JSONObject)
    private val devices = HashMap<String, Device>()
    private val commands = HashMap<String, ArrayDeque<Pair<String, String?>>>()
    // Every event queued, with the device it is for; ids rise across all devices.
    private val events = ArrayList<Pair<String, JSONObject>>()
    private var lastId = 0L

    init {
        http.createContext("/api/fleet/checkin") { ex -> reply(ex) { checkin(ex) } }
        http.createContext("/api/fleet/events") { ex -> reply(ex) { events(ex) } }
        http.createContext("/") { ex -> reply(ex) { page(ex.requestURI.path) } }
    }

    fun start(): FleetServer { http.start(); return this }
    fun stop() = http.stop(0)

    /** The next check-in of [deviceId] receives this command (one per check-in, in order). */
    @Synchronized
    fun queueCommand(deviceId: String, command: String, payload: String? = null) {
        commands.getOrPut(deviceId) { ArrayDeque() }.addLast(command to payload)
    }

    /**
     * Queues an alert for [deviceId] and returns its id. The dedupe key names the order or call
     * (payload order_id / call_id), so a later order_ready or cancel_alert meets the new_order's
     * escalation; a cancel_alert carries action "cancel_alert" in its payload, where the app reads it.
     */
    @Synchronized
    fun queueEvent(
        deviceId: String, type: String, priority: String = "normal",
        titleAr: String = "", bodyAr: String = "", titleEn: String = "", bodyEn: String = "",
        payload: JSONObject = JSONObject(),
    ): Long {
        val id = ++lastId
        if (type == "cancel_alert") payload.put("action", "cancel_alert")
        val key = when {
            payload.has("order_id") -> "order:" + payload.get("order_id")
            payload.has("call_id") -> "call:" + payload.get("call_id")
            else -> "$type:$id"
        }
        events.add(deviceId to JSONObject().put("id", id).put("type", type).put("priority", priority)
            .put("title_ar", titleAr).put("body_ar", bodyAr).put("title_en", titleEn).put("body_en", bodyEn)
            .put("payload", payload).put("dedupe_key", key))
        return id
    }

    /** The last check-in body [deviceId] posted (id, name, health fields), or null if none. */
    @Synchronized
    fun reported(deviceId: String): JSONObject? = devices[deviceId]?.reported

    /** The token issued to [deviceId], or null before its first check-in. */
    @Synchronized
    fun tokenOf(deviceId: String): String? = devices[deviceId]?.token

    private class Answer(val code: Int, val type: String, val body: String)

    private fun reply(ex: HttpExchange, handle: () -> Answer) {
        val a = try { handle() } catch (e: Exception) { Answer(400, "text/plain", e.toString()) }
        val bytes = a.body.toByteArray()
        ex.responseHeaders.set("Content-Type", a.type + "; charset=utf-8")
        val head = ex.requestMethod == "HEAD"
        ex.sendResponseHeaders(a.code, if (head) -1 else bytes.size.toLong())
        ex.responseBody.use { if (!head) it.write(bytes) }
    }

    private fun json(code: Int, o: JSONObject) = Answer(code, "application/json", o.toString())

    private fun page(path: String): Answer {
        val pos = path in listOf("/app/pos", "/lite-pos", "/customer-display") ||
            path == "/app/qr-ordering" || path.startsWith("/app/qr-ordering/")
        if (!pos) return Answer(404, "text/plain", "not found: $path")
        return Answer(200, "text/html", "<!doctype html><html><head><meta charset=\"utf-8\"><title>$path</title>" +
            "</head><body><h1>$path</h1></body></html>")
    }

    @Synchronized
    private fun checkin(ex: HttpExchange): Answer {
        if (ex.requestMethod != "POST") return json(405, JSONObject().put("ok", false))
        val body = JSONObject(ex.requestBody.bufferedReader().readText())
        val id = body.optString("device_id")
        if (id.isEmpty()) return json(400, JSONObject().put("ok", false).put("error", "device_id"))
        // A new device starts after the events already queued, so it does not replay old alerts.
        val d = devices.getOrPut(id) { Device(UUID.randomUUID().toString(), lastId, body) }
        d.reported = body
        val out = JSONObject().put("ok", true).put("token", d.token).put("event_cursor", d.cursor)
        commands[id]?.removeFirstOrNull()?.let { (c, p) -> out.put("command", c).put("payload", p ?: "") }
        return json(200, out)
    }

    @Synchronized
    private fun events(ex: HttpExchange): Answer {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val id = q["device_id"].orEmpty()
        val d = devices[id]
        if (d == null || q["token"] != d.token) return json(403, JSONObject().put("ok", false).put("error", "token"))
        val since = q["since"]?.toLongOrNull() ?: 0L
        val arr = JSONArray()
        events.filter { it.first == id && it.second.getLong("id") > since }.forEach { arr.put(it.second) }
        // Every event of this device up to lastId has now been handed out.
        d.cursor = maxOf(since, lastId)
        return json(200, JSONObject().put("ok", true).put("events", arr).put("cursor", d.cursor))
    }
}

fun main(args: Array<String>) {
    val s = FleetServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("FleetServer on ${s.origin}")
}
