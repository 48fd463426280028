package store.ra3i.vpos.printing

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.NetworkInterface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import store.ra3i.vpos.BuildConfig

/**
 * Auto-discovery لطابعات الشبكة (RAW/9100).
 *
 * حالما يُعرَف العنوان المحلي (xxx.xxx.xxx.N) تُفحَص الـ /24 بأكملها بفتح TCP
 * على المنفذ (مع طلب حالة DLE EOT). أي عنوان يُفتَح منفذه خلال المهلة يُعَدّ
 * طابعة مرشّحة. المسح كوروتين بتزامن محدود.
 */
object PrinterDiscovery {

    data class Found(val ip: String, val confirmed: Boolean)

    /** يُرجع IP-ات الطابعات المكتشفة على الشبكة المحلية. */
    suspend fun scan(ctx: Context, port: Int = BuildConfig.DEFAULT_PRINTER_PORT, perHostTimeoutMs: Int = 300): List<String> =
        scanDetailed(ctx, port, perHostTimeoutMs).map { it.ip }

    /**
     * مسح الـ /24: فتح TCP (مؤكَّد ESC/POS عند استجابة DLE EOT)، وحتى لو لم يستجب
     * DLE EOT فإن كان المنفذ مفتوحاً فهو مرشّح للطابعة.
     */
    suspend fun scanDetailed(ctx: Context, port: Int = BuildConfig.DEFAULT_PRINTER_PORT, perHostTimeoutMs: Int = 400): List<Found> =
        withContext(Dispatchers.IO) {
            val local = localIpv4(ctx) ?: return@withContext emptyList()
            val base = local.substringBeforeLast('.')
            val gate = Semaphore(40) // تزامن محدود
            coroutineScope {
                (1..254).map { host ->
                    async {
                        val ip = "$base.$host"
                        if (ip == local) return@async null
                        // All 254 coroutines start at once, but the semaphore lets at most 40
                        // sockets probe at the same time.
                        gate.acquire()
                        try { probe(ip, port, perHostTimeoutMs) } finally { gate.release() }
                    }
                }.awaitAll().filterNotNull()
            }
        }

    /** يفحص المنفذ؛ يرجع null إن لم يكن مفتوحاً، وإلا Found(confirmed=استجابة DLE EOT). */
    internal fun probe(ip: String, port: Int, timeoutMs: Int): Found? = try {
        java.net.Socket().use { s ->
            s.connect(java.net.InetSocketAddress(ip, port), timeoutMs) // المنفذ مفتوح
            // طلب حالة عبر DLE EOT (10 04 01): الطابعة تستجيب ببايت.
            val confirmed = try {
                // This bounds the wait for the status byte on its own, so a silent open port
                // cannot block read().
                s.soTimeout = 800
                s.getOutputStream().write(byteArrayOf(0x10, 0x04, 0x01))
                s.getOutputStream().flush()
                // read() returns -1 on end of stream, so any returned byte confirms the printer; a
                // timeout throws and gives false.
                s.getInputStream().read() >= 0
            } catch (_: Exception) { false }
            Found(ip, confirmed)
        }
    } catch (_: Exception) { null }

    internal fun localIpv4(ctx: Context): String? {
        // 1) LinkProperties للشبكة النشطة (تشمل Wi-Fi والإيثرنت).
        try {
            val cm = ctx.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val network = cm?.activeNetwork
            val lp = if (cm != null && network != null) cm.getLinkProperties(network) else null
            lp?.linkAddresses?.forEach { la ->
                val a = la.address
                if (a is Inet4Address && !a.isLoopbackAddress) return a.hostAddress
            }
        } catch (_: Exception) {}

        // 2) احتياطي: واجهات NetworkInterface.
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.inetAddresses) {
                    if (ia is Inet4Address && !ia.isLoopbackAddress) return ia.hostAddress
                }
            }
        } catch (_: Exception) {}

        // 3) آخر حل: WifiManager.
        return try {
            val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The int is little-endian, so the low byte is the first octet. For example,
            // 0x0501A8C0 gives 192.168.1.5.
            val ip = wm.connectionInfo.ipAddress
            // Zero means there is no IPv4 address, so it is reported as null.
            if (ip == 0) null
            else "${ip and 0xff}.${(ip shr 8) and 0xff}.${(ip shr 16) and 0xff}.${(ip shr 24) and 0xff}"
        } catch (_: Exception) { null }
    }
}
