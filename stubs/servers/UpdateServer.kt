// Stand-in for the update server https://updates.example: serves the newest release as VersionInfo
// (/downloads/v-pos-version.php), the release list (/downloads/v-pos-versions.json) and the APK files
// they name, from the releases and bytes a run adds. HTTPS on 127.0.0.1:443 with the self-signed
// certificate in System.getProperty("stubs.keystore"); the test JVM maps updates.example here.
package store.ra3i.vpos.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import store.ra3i.vpos.update.ReleaseEntry

class UpdateServer {
    private val gson = Gson()
    private val releases = mutableListOf<ReleaseEntry>()
    private val files = mutableMapOf<String, ByteArray>()
    private var server: HttpsServer? = null

    /** Publishes [release]; [apk] (if given) is served at the path release.apk names. */
    @Synchronized
    fun add(release: ReleaseEntry, apk: ByteArray? = null) {
        releases.add(release)
        if (apk != null) files[pathOf(release.apk)] = apk
    }

    fun start(): UpdateServer {
        val ks = KeyStore.getInstance("JKS")
        File(System.getProperty("stubs.keystore")).inputStream().use { ks.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, PASS) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path // the ?device=... query of the version probe is not needed
        val found = synchronized(this) {
            when (path) {
                // The newest installable release, notes in English (the probe sends no language).
                "/downloads/v-pos-version.php" -> releases.filter { it.installable }.maxByOrNull { it.build }
                    ?.let { "application/json" to gson.toJson(it.toInfo(false)).toByteArray() }
                "/downloads/v-pos-versions.json" -> "application/json" to gson.toJson(releases).toByteArray()
                else -> files[path]?.let { "application/vnd.android.package-archive" to it }
            }
        }
        val (type, body) = found ?: ("text/plain" to "not found".toByteArray())
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(if (found == null) 404 else 200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun pathOf(apk: String) = if (apk.startsWith("http")) URL(apk).path else apk

    private companion object {
        val PASS = "changeit".toCharArray()
    }
}

/**
 * Standalone: `UpdateServer name:build:file.apk ...` publishes each APK as an installable release at
 * /downloads/<file name> and serves until killed. Needs -Dstubs.keystore (and root for port 443).
 */
fun main(args: Array<String>) {
    val s = UpdateServer()
    for (a in args) {
        val (name, build, path) = a.split(":", limit = 3)
        val f = File(path)
        s.add(ReleaseEntry(name, build.toInt(), "/downloads/" + f.name, installable = true), f.readBytes())
    }
    s.start()
    println("update server on https://127.0.0.1:443 with ${args.size} release(s)")
}
