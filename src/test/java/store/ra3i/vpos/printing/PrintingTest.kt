/*
 * Exercises the printing stack under Robolectric by calling the "AndroidPrinter" JavaScript
 * interface, a PrinterBridge taken from a freshly built MainActivity, as the page would. Jobs are
 * routed by role to FakePrinter sockets, Bluetooth and USB shadows, the SunmiPrinter head or the
 * print framework. The tests check the exact bytes each target receives, along with the side
 * effects in PrintHistory, PrintQueue and prefs. Printers are configured only through use(), which
 * rewrites the stored list. setUp clears the PrinterManager singleton and both static recorders
 * before the activity exists, so every test starts from one network invoice printer.
 */
package store.ra3i.vpos.printing

import android.app.Dialog
import android.bluetooth.BluetoothManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.gson.Gson
import com.sunmi.peripheral.printer.InnerPrinterManager
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowUsbDeviceConnection
import store.ra3i.vpos.R
import store.ra3i.vpos.app
import store.ra3i.vpos.idle
import store.ra3i.vpos.prefs
import store.ra3i.vpos.stubs.FakePrinter
import store.ra3i.vpos.ui.MainActivity
import store.ra3i.vpos.ui.SettingsActivity
import store.ra3i.vpos.waitFor

/** Records what reaches the print framework (Robolectric has no print service). */
@Implements(PrintManager::class)
class PrintRec {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes?): android.print.PrintJob? {
        // Stores only the job name and returns null, so no PrintJob is ever created; jobs is
        // static and shared across tests, which is why setUp clears it.
        jobs += printJobName; return null
    }
    companion object { val jobs = mutableListOf<String>() }
}

/** Keeps the bytes of every USB bulk transfer (the stock shadow drops them when the interface is released). */
@Implements(UsbDeviceConnection::class)
class UsbRec : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray?, length: Int, timeout: Int): Int {
        // Appends exactly length bytes from the start of buffer and reports them all as sent; out
        // is static, so setUp resets it, and a null buffer throws here.
        out.write(buffer!!, 0, length); return length
    }
    companion object { val out = ByteArrayOutputStream() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintRec::class, UsbRec::class])
class PrintingTest {
    /**
     * fp is the invoice printer from setUp; fp2 serves as the kitchen, drawer or offline printer
     * depending on the test, and tearDown takes both offline.
     */
    private val fp = FakePrinter()
    private val fp2 = FakePrinter()
    private lateinit var wv: WebView
    private lateinit var bridge: PrinterBridge
    /**
     * Two distinct payloads, so a test can tell which job reached which printer and in what order.
     */
    private val a = "A receipt\n".toByteArray()
    private val b = "B receipt\n".toByteArray()

    /**
     * NO_WRAP keeps the encoding on one line with no newline characters, since the bridge receives
     * it as a single string argument.
     */
    private fun b64(x: ByteArray) = Base64.encodeToString(x, Base64.NO_WRAP)
    /**
     * Each Int is cut to its low 8 bits, so 0xFA becomes the byte -6 and command bytes can be
     * written as unsigned literals.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
    /**
     * The id doubles as the printer name; host and port come from the FakePrinter, so sends land
     * on its socket.
     */
    private fun net(id: String, role: String, f: FakePrinter) = Printer(id, id, PrinterType.NETWORK, f.host, f.port, role = role)
    private fun use(vararg ps: Printer) {
        // Replaces the whole stored list, then marks each printer active for its role in argument
        // order, so a later printer sharing a role wins.
        prefs().printersJson = Gson().toJson(ps.toList()); ps.forEach { prefs().setActivePrinterId(it.role, it.id) }
    }
    /**
     * Depth-first list of a view and all its descendants, with the root first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun withText(root: View, res: Int) = views(root).filter { it is TextView && it.text.toString() == app.getString(res) }
    /**
     * Takes the argument of the last evaluated onAndroidPrintResult call, which is a JSON string
     * literal. JSONTokener unquotes it to a String, and that String is then parsed as the result
     * object; for example onAndroidPrintResult("{\"tag\":\"KOT\"}");} yields {"tag":"KOT"}.
     */
    private fun result(): JSONObject = JSONObject(JSONTokener(shadowOf(wv).lastEvaluatedJavascript
        .substringAfter("onAndroidPrintResult(").substringBeforeLast(");}")).nextValue() as String)
    private fun awaitResult(tag: String): JSONObject {
        // runCatching counts a missing or unparsable script as not yet, so polling continues until
        // a result with this tag arrives; the result is then parsed once more for the caller.
        waitFor { runCatching { result().getString("tag") == tag }.getOrDefault(false) }; return result()
    }

    @Before fun setUp() {
        // PrinterManager keeps the Prefs of the Application it was first made with; each test has a new one.
        PrinterManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Every test starts with a single network invoice printer on fp; tests needing more call
        // use() again, which replaces it.
        use(net("inv", "invoice", fp))
        // Both recorders are static and would otherwise carry bytes and job names over from the
        // previous test.
        PrintRec.jobs.clear(); UsbRec.out.reset()
        // setup() runs create, start and resume, so the WebView already has its interface
        // registered before any bridge call.
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        wv = act.findViewById(R.id.webView)!!
        // The bridge is looked up under the name the page uses, so the tests call exactly the
        // object the page would.
        bridge = shadowOf(wv).getJavascriptInterface("AndroidPrinter") as PrinterBridge
    }

    @After fun tearDown() {
        fp.online = false; fp2.online = false
        // Unbinds the SunmiPrinter route and clears present, so later tests see no inner printer.
        SunmiPrinter.unbind(app); InnerPrinterManager.present = false
    }

    @Test fun printBase64ReachesNetworkPrinterAndHistory() {
        val job = EscPos().init().line("Receipt 1").cut().bytes()
        // printBase64 returns true while fp is online; waitFor allows for the bytes reaching fp
        // after the call returns.
        assertTrue(bridge.printBase64(b64(job)))
        waitFor { fp.jobs.size == 1 }
        assertArrayEquals(job, fp.jobs[0])
        val h = PrintHistory.all().single()
        // History records the role, the host:port target, success and the exact Base64 sent; the
        // invoice print also raises invoicesToday to 1.
        assertEquals(listOf("invoice", "127.0.0.1:${fp.port}", true, b64(job)), listOf(h.role, h.target, h.ok, h.dataB64))
        assertEquals(1, prefs().invoicesToday)
    }

    @Test fun printRoutesByRoleAndReportsToPage() {
        use(net("inv", "invoice", fp), net("k", "kitchen", fp2))
        // The tag KOT reaches the kitchen printer fp2, and the page result echoes the tag with ok
        // true and queued false.
        bridge.print("KOT", b64(a))
        awaitResult("KOT").let { assertTrue(it.getBoolean("ok")); assertFalse(it.getBoolean("queued")) }
        waitFor { fp2.jobs.size == 1 }
        assertArrayEquals(a, fp2.jobs[0])
        // The role argument is echoed back as the result's tag, so each awaitResult can tell its
        // call apart from the previous one.
        bridge.print("bar", b64(b))                        // unknown role: the invoice printer
        assertTrue(awaitResult("bar").getBoolean("ok"))
        waitFor { fp.jobs.size == 1 }
        assertArrayEquals(b, fp.jobs[0])
        fp2.online = false
        bridge.print("kitchen", b64(a))
        // With fp2 offline the job fails, is reported to the page as queued and adds one queue
        // entry.
        awaitResult("kitchen").let { assertFalse(it.getBoolean("ok")); assertTrue(it.getBoolean("queued")) }
        assertEquals(1, bridge.queueSize())
        // An undecodable payload is reported to the page with the message bad base64.
        bridge.print("kot", "x")
        assertEquals("bad base64", awaitResult("kot").getString("message"))
    }

    @Test fun failedSendsAreQueuedAndFlushedInOrderWhenNetworkReturns() {
        fp.online = false
        // While fp is down each send returns false.
        assertFalse(bridge.printBase64(b64(a)))
        assertFalse(bridge.printBase64(b64(b)))
        idle()
        // After idling, the queue holds both jobs and the newest history entry is a failure.
        assertEquals(2, bridge.queueSize())
        assertFalse(PrintHistory.all()[0].ok)
        fp.online = true
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Firing onAvailable on every registered network callback starts the flush; the jobs then
        // arrive in queue order, a before b, and the queue empties.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitFor { fp.jobs.size == 2 }
        assertArrayEquals(a, fp.jobs[0]); assertArrayEquals(b, fp.jobs[1])
        waitFor { bridge.queueSize() == 0 }
    }

    @Test fun printImageSendsRaster() {
        // A 32 by 16 all-black PNG; scaled to 576 dots wide it becomes 16 × 576 / 32 = 288 rows.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "png", it) }
        assertTrue(bridge.printImageBase64(b64(png.toByteArray())))
        waitFor { fp.jobs.size == 1 }
        val j = fp.jobs[0]
        // ESC @, GS v 0 0, 72 bytes a row (576 dots, 80 mm), 288 rows (aspect kept); then ESC d 3, GS V
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 72, 0, 0x20, 1), j.copyOf(10))
        // The row count 288 is 0x0120, sent low byte first as 0x20 then 1. The total is 10 header
        // bytes, plus 72 × 288 = 20736 raster bytes, plus 7 trailer bytes, which makes 20753.
        assertEquals(10 + 72 * 288 + 7, j.size)
        assertArrayEquals(bytes(0x1B, 0x64, 3, 0x1D, 0x56, 0x42, 0), j.copyOfRange(j.size - 7, j.size))
    }

    @Test fun cutAndDrawerSendTheirCommands() {
        use(net("inv", "invoice", fp), net("k", "kitchen", fp2))
        // A cut for the kot role goes only to the kitchen printer, as GS V 0x42 0.
        bridge.cut("kot")
        waitFor { fp2.jobs.size == 1 }
        assertArrayEquals(bytes(0x1D, 0x56, 0x42, 0), fp2.jobs[0])
        bridge.openDrawer()                               // no drawer printer: the invoice printer's drawer
        waitFor { fp.jobs.size == 1 }
        // The drawer kick arrives as ESC p followed by its three argument bytes.
        assertArrayEquals(bytes(0x1B, 0x70, 0, 0x19, 0xFA), fp.jobs[0])
        use(net("inv", "invoice", fp), net("d", "drawer", fp2))
        // Once a printer holds the drawer role, openCashDrawer goes to it as fp2's second job, and
        // fp receives nothing more.
        bridge.openCashDrawer()
        waitFor { fp2.jobs.size == 2 }
        assertEquals(1, fp.jobs.size)
    }

    @Test fun bluetoothSppSend() {
        val mac = "00:11:22:33:AA:BB"
        val ad = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(ad).setEnabled(true)
        use(Printer("bt", "bt", PrinterType.BLUETOOTH, address = mac))
        // The assertion on the sink follows printBase64 directly, so the bytes must already be
        // written when the call returns.
        assertTrue(bridge.printBase64(b64(a)))
        // The sink comes from the shadow socket of the same remote device, and its available bytes
        // must equal exactly a.
        val sink = shadowOf(ad.getRemoteDevice(mac).createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        assertArrayEquals(a, ByteArray(sink.available()).also { sink.read(it) })
        // For Bluetooth the history target is the device address.
        assertEquals(mac, PrintHistory.all()[0].target)
    }

    @Test fun usbSendAsksPermissionThenWritesBulkOut() {
        // Endpoint address 0x01 has the direction bit clear, so it is a bulk OUT endpoint.
        val ep = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val intf = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(ep)) }
        val cfg = UsbConfiguration(1, "c", 0, 50).apply { setInterfaces(arrayOf(intf)) }
        // Vendor 0x0483 and product 0x5743 match the printer address 0483:5743, written as hex
        // vendor:product.
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5743, 0, 0, 0, "m", "POS-80", "1",
            arrayOf(cfg), "s1", false, false, false, false, false).build(IUsbSerialReader.Default())
        val um = app.getSystemService(UsbManager::class.java)
        shadowOf(um).addOrUpdateUsbDevice(dev, false)
        use(Printer("u", "u", PrinterType.USB, address = "0483:5743"))
        // With the device present but no permission granted, the send fails and the last error
        // reads USB permission requested.
        assertFalse(bridge.printBase64(b64(a)))
        assertEquals("USB permission requested", bridge.getLastError())
        // After permission is granted the next send goes through; the recorder then holds only b,
        // so a was never written.
        shadowOf(um).addOrUpdateUsbDevice(dev, true)
        assertTrue(bridge.printBase64(b64(b)))
        assertArrayEquals(b, UsbRec.out.toByteArray())
    }

    @Test fun sunmiRouteReachesTheHead() {
        InnerPrinterManager.present = true
        // idle lets the bind's service connection complete before the head is read; clear then
        // drops anything printed earlier.
        SunmiPrinter.bind(app); idle()
        val head = InnerPrinterManager.getInstance().service.apply { clear() }
        use(Printer("s", "s", PrinterType.SUNMI))
        assertTrue(bridge.isSunmi())
        assertTrue(bridge.printBase64(b64(a)))
        bridge.openCashDrawer()
        // The head receives the print and the drawer kick as one byte stream, in call order.
        assertArrayEquals(a + bytes(0x1B, 0x70, 0, 0x19, 0xFA), head.printed)
        assertEquals("Sunmi", PrintHistory.all()[0].target)
    }

    @Test fun systemPrintRouteHandsHtmlToPrintManager() {
        use(Printer("sys", "sys", PrinterType.SYSTEM))
        // The ESC/POS job carries text with < and >, plus a bold command and a cut, to test the
        // HTML conversion.
        assertTrue(bridge.printBase64(b64(EscPos().init().bold(true).line("TOTAL <9.50>").cut().bytes())))
        idle()
        // The WebView being rendered is read from SystemPrinter's private static pending set; the
        // last entry is this job's.
        @Suppress("UNCHECKED_CAST")
        val v = (SystemPrinter::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(null) as Set<WebView>).last()
        val html = shadowOf(v).lastLoadDataWithBaseURL.data
        // The markup is HTML-escaped, each line keeps its trailing newline, and no ESC byte
        // survives the conversion.
        assertTrue(html, html.contains("TOTAL &lt;9.50&gt;\n") && !html.contains("\u001b"))
        shadowOf(v).webViewClient.onPageFinished(v, null)      // the page has rendered
        // A job named V-POS reaches PrintManager only after the page finishes.
        assertEquals(listOf("V-POS"), PrintRec.jobs)
        assertEquals("System", PrintHistory.all()[0].target)
    }

    @Test fun reprintFromSettingsHistory() {
        bridge.printBase64(b64(a)); bridge.printBase64(b64(b))
        waitFor { fp.jobs.size == 2 }
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Opens the history dialog from settings; its reprint buttons list entries newest first,
        // so index 1 is the older print, a.
        withText(s.window.decorView, R.string.print_history).single().performClick()
        val dlg: Dialog = ShadowDialog.getLatestDialog()
        withText(dlg.window!!.decorView, R.string.reprint)[1].performClick()   // newest first: the older one, a
        waitFor { fp.jobs.size == 3 }
        // The reprint sends a again as fp's third job.
        assertArrayEquals(a, fp.jobs[2])
    }

    @Test fun copiesAndLastError() {
        prefs().copies = 3
        // With copies set to 3, one call sends three jobs but adds a single history entry.
        assertTrue(bridge.printBase64(b64(a)))
        waitFor { fp.jobs.size == 3 }
        assertEquals(1, PrintHistory.all().size)
        // A successful send clears the last error to an empty string, while each failure sets its
        // own text.
        assertEquals("", bridge.getLastError())
        fp.online = false
        assertFalse(bridge.printBase64(b64(a)))
        assertTrue(bridge.getLastError().isNotEmpty())
        assertFalse(bridge.printBase64("x"))
        assertEquals("bad base64", bridge.getLastError())
        fp.online = true
        assertTrue(bridge.printBase64(b64(a)))
        assertEquals("", bridge.getLastError())
        // An empty printer list gives the no-printer error instead of a send attempt.
        prefs().printersJson = "[]"
        assertFalse(bridge.printBase64(b64(a)))
        assertEquals("No printer configured in app", bridge.getLastError())
    }

    @Test fun printerLockGuardsWebPushes() {
        // Fetched after setUp cleared the singleton, so it reads this test's prefs.
        val pm = PrinterManager.get(app)
        use(net("inv", "invoice", fp), Printer("k", "k", PrinterType.NETWORK, "127.0.0.1", 9556, role = "kitchen"))
        prefs().printerLocked = true
        // While locked, neither the invoice config push nor the branch sync changes the configured
        // ports.
        bridge.setPrinterConfig("127.0.0.1", "9555", "384")
        bridge.syncBranchPrinter("kot", "127.0.0.1", 9557)
        assertEquals(fp.port, pm.active("invoice")!!.port)
        assertEquals(9556, pm.active("kitchen")!!.port)
        prefs().printerLocked = false
        bridge.setPrinterConfig("127.0.0.1", "9555", "384")
        // Unlocked, the push edits the active invoice printer in place: the id stays inv, the port
        // becomes 9555, and the 384 passed becomes a paperWidth of 58.
        pm.active("invoice")!!.let { assertEquals(listOf("inv", 9555, 58), listOf(it.id, it.port, it.paperWidth)) }
        bridge.syncBranchPrinter("kot", "127.0.0.1", 9557)
        // After syncing both kot and kitchen, the active kitchen printer uses port 9557 and the
        // kitchen role holds two printers.
        bridge.syncBranchPrinter("kitchen", "127.0.0.1", 9557)
        assertEquals(9557, pm.active("kitchen")!!.port)
        assertEquals(2, pm.forRole("kitchen").size)
        use(Printer("sys", "sys", PrinterType.SYSTEM))   // the lock covers network printers only
        prefs().printerLocked = true
        bridge.setPrinterConfig("127.0.0.1", "9555", "576")
        assertEquals(PrinterType.NETWORK, pm.active("invoice")!!.type)
    }

    @Test fun warehouseMapFallsBackToSavedEntry() {
        // syncWarehousePrinter answers with a JSON string, which is parsed here for each lookup.
        fun w(id: String) = JSONObject(bridge.syncWarehousePrinter(id))
        assertEquals(fp.port, w("w1").getInt("port"))
        use(Printer("sys", "sys", PrinterType.SYSTEM))
        // With only a system printer configured, w1 is still answered from the entry saved by the
        // first lookup, with paper 80.
        w("w1").let { assertEquals(listOf(true, "127.0.0.1", fp.port, 80), listOf(it.get("success"), it.get("ip"), it.get("port"), it.get("paper"))) }
        assertFalse(w("w2").getBoolean("success"))
        prefs().warehouseMapJson = """{"w3":"127.0.0.1"}"""
        // A map value holding only an IP gets port 9100 and paper 80.
        w("w3").let { assertEquals(listOf(9100, 80), listOf(it.get("port"), it.get("paper"))) }
        prefs().warehouseMapJson = "not json"
        // Once the stored map is not valid JSON, even w1 fails.
        assertFalse(w("w1").getBoolean("success"))
    }

    @Test fun flushDropsUndecodableAndKeepsFailedJobs() = runBlocking<Unit> {
        val p = net("inv", "invoice", fp)
        // apply takes fp2 offline before net reads its host and port, so job 3 targets a printer
        // that refuses.
        val down = net("d", "invoice", fp2.apply { online = false })
        // Job 2's data is replaced with text that is not Base64.
        listOf(PrintQueue.makeJob("1", p, a), PrintQueue.makeJob("2", p, a).copy(dataB64 = "x"),
            PrintQueue.makeJob("3", down, a), PrintQueue.makeJob("4", p, b)).forEach { PrintQueue.enqueue(it) }
        // flush returns 2, the jobs sent, which are 1 and 4. Job 2 cannot be decoded and is
        // dropped, while job 3 fails and stays, so one job remains.
        assertEquals(2, PrintQueue.flush())
        waitFor { fp.jobs.size == 2 }
        assertArrayEquals(a, fp.jobs[0]); assertArrayEquals(b, fp.jobs[1])
        assertEquals(1, PrintQueue.size())
    }

    @Test fun historyKeepsNewest50() {
        // Adds 52 entries with timestamps 0 to 51. Only the newest 50 remain, newest first, so h51
        // leads, h0 and h1 are gone, and h2 comes last.
        repeat(52) { PrintHistory.add(HistoryEntry("h$it", "invoice", "t", true, "", it.toLong())) }
        val all = PrintHistory.all()
        assertEquals(listOf(50, "h51", "h2"), listOf(all.size, all.first().id, all.last().id))
    }
}
