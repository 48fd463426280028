package store.ra3i.vpos.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.google.gson.Gson
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.util.DeviceId

object UpdateChecker {
    /** The update host's version probe; the release list and relative APK paths share its host. */
    internal const val VERSION_URL = "https://updates.example/downloads/v-pos-version.php"

    private val gson = Gson()

    /** Returns the server's version info when its build is newer than this one, otherwise null. */
    suspend fun check(ctx: Context): VersionInfo? = withContext(Dispatchers.IO) {
        try {
            // Tag the version probe with our device id.
            val id = DeviceId.get(ctx)
            val url = URL(VERSION_URL + (if ("?" in VERSION_URL) "&" else "?") + "device=" + id)
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("X-VPOS-Device", id)
            }
            conn.inputStream.use { stream ->
                val body = stream.bufferedReader().readText()
                gson.fromJson(body, VersionInfo::class.java)
                    ?.takeIf { it.build > BuildConfig.VERSION_CODE } // only builds newer than this one
            }
        } catch (_: Exception) {
            null // offline or bad response -> simply no update info
        }
    }

    /**
     * Fetch the release list from the downloads dir on the update host, newest first,
     * keeping only installable entries. Returns empty on any error (offline etc).
     */
    suspend fun listVersions(ctx: Context): List<ReleaseEntry> = withContext(Dispatchers.IO) {
        try {
            val host = baseHost()
            val url = URL(host + "/downloads/v-pos-versions.json")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-cache")
            }
            conn.inputStream.use { stream ->
                val body = stream.bufferedReader().readText()
                gson.fromJson(body, Array<ReleaseEntry>::class.java)
                    ?.filter { it.installable }          // installable entries only
                    ?.sortedByDescending { it.build }    // newest first
                    ?: emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /** scheme://host[:port] derived from the version url; empty on error. */
    private fun baseHost(): String {
        return try {
            val u = URL(VERSION_URL)
            val port = if (u.port > 0 && u.port != u.defaultPort) ":${u.port}" else ""
            "${u.protocol}://${u.host}$port"
        } catch (_: Exception) {
            ""
        }
    }

    /** Absolute APK url; relative paths are resolved against baseHost(). */
    fun apkUrl(info: VersionInfo): String {
        val a = info.apk
        return if (a.startsWith("http")) a else baseHost() + a
    }

    /**
     * Download the APK to app cache and launch the system installer.
     * Returns null on success, otherwise an error message.
     */
    suspend fun downloadAndInstall(ctx: Context, info: VersionInfo): String? = withContext(Dispatchers.IO) {
        try {
            val dir = File(ctx.cacheDir, "downloads").apply { mkdirs() }
            val apk = File(dir, "v-pos-${info.build}.apk")
            val conn = URL(apkUrl(info)).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.inputStream.use { input -> apk.outputStream().use { out -> input.copyTo(out) } }

            // Only hand off to the installer if the download is a plausible APK
            // (ZIP magic bytes "PK\u0003\u0004" and a sane size); anything else is deleted.
            val minSize = 200_000L
            val magic = ByteArray(4)
            val validApk = FileInputStream(apk).use { it.read(magic) == 4 } &&
                magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte() &&
                magic[2] == 0x03.toByte() && magic[3] == 0x04.toByte() &&
                apk.length() >= minSize

            if (!validApk) {
                apk.delete()
                return@withContext ctx.getString(R.string.versions_not_available)
            }

            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            ctx.startActivity(intent)
            null
        } catch (e: Exception) {
            e.message ?: "Update download failed"
        }
    }
}
