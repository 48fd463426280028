package store.ra3i.vpos.printing

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import store.ra3i.vpos.app
import store.ra3i.vpos.stubs.FakePrinter
import store.ra3i.vpos.waitFor

/**
 * The /24 scan probes every host of the local network, so this runs only inside its own network
 * namespace (10.77.0.1 local, 10.77.0.2 the printer stand-in, 10.77.0.3 an open port that is no
 * printer), by a separate command; the default test run excludes *NsTest.
 */
@RunWith(RobolectricTestRunner::class)
class PrinterDiscoveryNsTest {
    @Test fun scanFindsPrinterAndConfirmsItWithDleEot() {
        val own = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && !it.isLoopbackAddress }.map { it.hostAddress }
        // Fails at once when this machine has no non-loopback IPv4 address or has one outside
        // 10.77.0.x.
        assertTrue("not in the test namespace: $own", own.isNotEmpty() && own.all { it.startsWith("10.77.0.") })
        val fp = FakePrinter("10.77.0.2", 9100)
        // Bound but never accepting: the port is open, yet no answer comes back, so it must be
        // found but not confirmed.
        val silent = ServerSocket().apply { bind(InetSocketAddress("10.77.0.3", 9100)) }
        try {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("10.77.0.1/24")) })
            val found = runBlocking { PrinterDiscovery.scanDetailed(app) }
            assertEquals(listOf(PrinterDiscovery.Found("10.77.0.2", true), PrinterDiscovery.Found("10.77.0.3", false)), found)
            waitFor { fp.jobs.isNotEmpty() }
            assertArrayEquals(byteArrayOf(0x10, 0x04, 0x01), fp.received)
            assertEquals(listOf("10.77.0.2", "10.77.0.3"), runBlocking { PrinterDiscovery.scan(app) })
        } finally {
            // Runs even when an assertion fails, so both listeners are released.
            fp.online = false; silent.close()
        }
    }
}
