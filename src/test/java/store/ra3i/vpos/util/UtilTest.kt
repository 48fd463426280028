/*
 * Checks small helpers against real prefs and Android services under Robolectric: server URL
 * normalisation and hasServer, daily print counters, the Connection header Net.open sends, and
 * NetUtil's online state and connection-type label.
 */
package store.ra3i.vpos.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities as NC
import android.net.NetworkInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.prefs

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    @Test
    fun serverUrlNormalisedAndHasServer() {
        val p = prefs()
        assertFalse(p.hasServer)
        mapOf("shop.test:8080" to "https://shop.test:8080/app/pos",
            "https://shop.test/" to "https://shop.test/app/pos",
            "http://shop.test/pos" to "http://shop.test/pos",
            "  " to "").forEach { (raw, want) -> p.serverUrl = raw; assertEquals(want, p.serverUrl) }
        // After the blank value, hasServer is false again.
        assertFalse(p.hasServer)
        p.serverUrl = "shop.test"
        assertTrue(p.hasServer)
    }

    @Test
    fun statsRollOverToNewDay() {
        val p = prefs()
        // The print flagged true is the one counted as an invoice: two prints, one invoice.
        Stats.recordPrint(app, true); Stats.recordPrint(app, false)
        assertEquals(2, p.printsToday); assertEquals(1, p.invoicesToday)
        // A past statsDay makes the next record reset both counts before adding, giving one print
        // and no invoices.
        p.statsDay = "2000-01-01"
        Stats.recordPrint(app, false)
        assertEquals(1, p.printsToday); assertEquals(0, p.invoicesToday)
    }

    @Test
    fun openAsksFreshConnection() {
        val seen = mutableListOf<String?>()
        // Port 0 lets the OS pick a free port, which is read back from srv.address.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { ex ->
            seen += ex.requestHeaders.getFirst("Connection")
            // A length of -1 sends a 204 with no body.
            ex.sendResponseHeaders(204, -1); ex.close()
        }
        srv.start()
        try {
            // A fresh request must send Connection: close, and a non-fresh one must not, so its
            // connection can be reused.
            for (fresh in listOf(true, false)) Net.open(app, "http://127.0.0.1:${srv.address.port}/", fresh)
                .run { assertEquals(204, responseCode); disconnect() }
        } finally { srv.stop(0) }
        assertEquals("close", seen[0]); assertNotEquals("close", seen[1])
    }

    @Test
    fun onlineAndConnectionType() {
        val cm = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        val net = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        // Registers a connected Wi-Fi network as the active one, with the Wi-Fi transport and
        // internet capability.
        cm.addNetwork(net, wifi); cm.setActiveNetworkInfo(wifi)
        cm.setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NC.TRANSPORT_WIFI); shadowOf(it).addCapability(NC.NET_CAPABILITY_INTERNET)
        })
        assertTrue(NetUtil.isOnline(app)); assertEquals("Wi-Fi", NetUtil.connectionType(app))
        // Marking the default network inactive makes isOnline false and the label the offline
        // string.
        cm.setDefaultNetworkActive(false)
        assertFalse(NetUtil.isOnline(app)); assertEquals(app.getString(R.string.status_offline), NetUtil.connectionType(app))
    }
}
