/*
 * Bridges a WebView page to native printing and device controls. Each JavaScript-callable method
 * reads or updates printer records through PrinterManager and settings through Prefs, then sends
 * ESC/POS bytes to the printer for a role. The invoice-style calls (printBase64, printImageBase64,
 * testPrint, pingPrinter, openCashDrawer) block the calling bridge thread with runBlocking and
 * return their result directly. The role-routed calls (print, printText, cut, flushQueue) launch
 * on the given scope, and print and printText answer later through report, which calls
 * window.onAndroidPrintResult. System printing and script evaluation are always wrapped in
 * Host.ui.
 */
package store.ra3i.vpos.printing

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.R
import store.ra3i.vpos.util.DeviceId
import store.ra3i.vpos.util.Feedback
import store.ra3i.vpos.util.LocaleManager
import store.ra3i.vpos.util.NetUtil
import store.ra3i.vpos.util.Prefs
import store.ra3i.vpos.util.Stats

/**
 * JavaScript bridge: exposes printing + native controls to the web UI.
 */
class PrinterBridge(
    val ctx: Context,
    private val host: Host,
    private val scope: CoroutineScope
) {

    /**
     * Callbacks supplied by the owner. This class wraps every systemPrint and evalJs call in ui,
     * and calls toast, lockApp, reloadPage, clearWebCache and openSettings directly.
     */
    interface Host {
        fun toast(msg: String)
        fun lockApp()
        fun reloadPage()
        fun clearWebCache()
        fun openSettings()
        fun evalJs(js: String)
        fun systemPrint(jobName: String, html: String)
        fun ui(block: () -> Unit)
    }

    private val prefs = Prefs.get(ctx)
    private val pm = PrinterManager.get(ctx)

    /**
     * Resolved on every read, so a printer pinned by setPrinterConfig takes effect on the next
     * call. It is null when no invoice printer is active.
     */
    private val activeInvoice: Printer? get() = pm.active(PrinterRole.INVOICE)

    /** Localize a string resource using app's locale. */
    private fun localize(resId: Int, vararg args: Any): String =
        LocaleManager.wrap(ctx).getString(resId, *args)

    @JavascriptInterface fun showToast(msg: String) { host.toast(msg) }

    /** setPrinterConfig(ip, port, paperWidthPx) — the web page pushes printer config. */
    @JavascriptInterface
    fun setPrinterConfig(ip: String, port: String, width: String) {
        val p = ip.trim()
        val ap = activeInvoice
        // Honor the printer lock: a web push must not override a user-set network printer.
        if (prefs.printerLocked && ap != null && ap.type == PrinterType.NETWORK) return
        // A blank IP is ignored rather than clearing the printer. The lock check runs first, so a
        // locked network printer stays untouched either way.
        if (p.isEmpty()) return
        if (ap != null) {
            // Keeps the existing id and other fields but forces the type to NETWORK, so a
            // non-network invoice printer is converted in place. An unparsable port falls back to
            // DEFAULT_PRINTER_PORT. An unparsable width counts as 576, and 384 or less maps to 58,
            // otherwise 80: "384" gives 58, while "576" or "abc" give 80.
            val updated = ap.copy(
                type = PrinterType.NETWORK,
                ip = p, port = port.toIntOrNull() ?: BuildConfig.DEFAULT_PRINTER_PORT,
                paperWidth = if ((width.toIntOrNull() ?: 576) <= 384) 58 else 80
            )
            // Pinning after upsert makes the stored record the active invoice printer.
            pm.upsert(updated); pm.pin(PrinterRole.INVOICE, updated.id)
        } else {
            val np = Printer(
                pm.newId(), "Web printer", PrinterType.NETWORK, p,
                port.toIntOrNull() ?: BuildConfig.DEFAULT_PRINTER_PORT,
                role = PrinterRole.INVOICE,
                paperWidth = if ((width.toIntOrNull() ?: 576) <= 384) 58 else 80
            )
            pm.upsert(np); pm.pin(PrinterRole.INVOICE, np.id)
        }
    }

    /** setBranchInfo(code, name) — sets the branch tag from name, falling back to code. */
    @JavascriptInterface
    fun setBranchInfo(code: String, name: String) {
        // A non-blank name wins over the code. If both are blank the stored tag is left unchanged,
        // e.g. ("B1", " ") stores B1.
        val tag = name.ifBlank { code }
        if (tag.isNotBlank()) prefs.branchTag = tag
    }

    /** syncWarehousePrinter(warehouseId) -> JSON {success,ip,port,paper,warehouse_id} */
    @JavascriptInterface
    fun syncWarehousePrinter(warehouseId: String): String {
        val out = JSONObject()
        // The map is a JSON object keyed by warehouse id. Corrupt or empty stored JSON starts a
        // fresh map instead of failing.
        val map = try { JSONObject(prefs.warehouseMapJson) } catch (_: Exception) { JSONObject() }
        val ap = activeInvoice
        // With a usable network printer, its settings are recorded for this warehouse, overwriting
        // any older entry, and returned.
        if (ap != null && ap.type == PrinterType.NETWORK && ap.ip.isNotBlank()) {
            map.put(warehouseId, "${ap.ip}:${ap.port}:${ap.paperWidth}")
            prefs.warehouseMapJson = map.toString()
            return out.put("success", true)
                .put("ip", ap.ip).put("port", ap.port)
                .put("paper", ap.paperWidth)
                .put("warehouse_id", warehouseId).toString()
        }
        val saved = map.optString(warehouseId, "")
        if (saved.isNotBlank()) {
            // Entries are ip:port:paper strings. Missing parts fall back to an empty IP, port 9100
            // and paper 80, and an unparsable port falls back to DEFAULT_PRINTER_PORT, e.g.
            // "x:9100" gives port 9100 and paper 80.
            val parts = saved.split(":")
            return out.put("success", true).put("ip", parts.getOrElse(0) { "" })
                .put("port", parts.getOrElse(1) { "9100" }.toIntOrNull() ?: BuildConfig.DEFAULT_PRINTER_PORT)
                .put("paper", parts.getOrElse(2) { "80" }.toIntOrNull() ?: 80)
                .put("warehouse_id", warehouseId).toString()
        }
        // There is neither a network printer nor a saved entry, so only success false is returned.
        return out.put("success", false).toString()
    }

    @JavascriptInterface fun pingPrinter(): Boolean {
        val p = activeInvoice ?: return false
        // Only network and Sunmi printers are actually probed; every other type reports true
        // without checking. runBlocking holds the bridge thread until the ping finishes.
        return when (p.type) {
            PrinterType.NETWORK ->
                runBlocking { NetworkPrinter.ping(p.ip, p.port) }
            PrinterType.SUNMI -> SunmiPrinter.isConnected()
            else -> true
        }
    }
    @JavascriptInterface fun openCashDrawer() {
        // A printer pinned to the drawer role wins, otherwise the invoice printer is used, and
        // with neither the call does nothing. Sunmi uses its own drawer call, while other types
        // get the bytes from EscPos().drawer().
        val p = pm.active(PrinterRole.DRAWER) ?: activeInvoice ?: return
        runBlocking {
            if (p.type == PrinterType.SUNMI)
                SunmiPrinter.openDrawer()
            else PrintDispatcher.sendTo(ctx, p, EscPos().drawer().bytes())
        }
    }
    @JavascriptInterface fun openSettings() { host.openSettings() }
    @JavascriptInterface fun getPrinterIp(): String = activeInvoice?.ip ?: ""

    /** Last transport error, readable by the page. */
    @Volatile private var lastError: String = ""
    /**
     * It is empty after a successful synchronous print. Only printBase64, printImageBase64 and
     * testPrint set it; the role-routed calls report through report instead.
     */
    @JavascriptInterface fun getLastError(): String = lastError

    @JavascriptInterface
    fun printBase64(base64: String): Boolean {
        // Each failure path sets lastError before returning false, so getLastError explains the
        // result.
        val p = activeInvoice ?: run { lastError = "No printer configured in app"; return false }
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (_: Exception) { lastError = "bad base64"; return false }
        // System printers get the ESC/POS bytes rendered as HTML for the OS print dialog. The call
        // counts as success at once, without waiting for the dialog.
        if (p.type == PrinterType.SYSTEM) {
            host.ui { host.systemPrint("V-POS", SystemPrinter.escposToHtml(bytes)) }
            lastError = ""; bump()
            logHistory(PrinterRole.INVOICE, p, true, bytes); return true
        }
        // Sends prefs.copies copies back to back on this thread.
        val err = dispatchCopiesSync(p, bytes)
        lastError = err ?: ""
        if (err == null) { bump(); Feedback.onPrint(ctx) }
        else scope.launch { PrintQueue.enqueue(PrintQueue.makeJob(pm.newId(), p, bytes)) }   // queue only on failure
        logHistory(PrinterRole.INVOICE, p, err == null, bytes)
        return err == null
    }

    /** Print a pre-rendered PNG (base64) as a raster receipt. */
    @JavascriptInterface
    fun printImageBase64(base64: String): Boolean {
        val p = activeInvoice ?: run { lastError = "No printer configured in app"; return false }
        // The image is rasterized at the printer's paper width, passing true when printQuality is
        // "quality". A null result means the PNG could not be turned into a raster.
        val raster = Raster.fromBase64(base64, p.paperWidth, prefs.printQuality == "quality")
            ?: run { lastError = "bad image"; return false }
        val bytes = EscPos().init().raw(raster).feed(3).cut().bytes()
        if (p.type == PrinterType.SYSTEM) {
            // The system path prints the original PNG at full page width instead of the raster
            // bytes.
            host.ui { host.systemPrint("V-POS", "<img style='width:100%' src='data:image/png;base64,$base64'/>") }
            lastError = ""; bump()
            return true
        }
        // Unlike printBase64, a failure here only sets lastError; nothing is queued.
        val err = dispatchCopiesSync(p, bytes); lastError = err ?: ""
        if (err == null) { bump(); Feedback.onPrint(ctx) }
        logHistory(PrinterRole.INVOICE, p, err == null, bytes)
        return err == null
    }

    @JavascriptInterface
    fun testPrint(): Boolean {
        val p = activeInvoice ?: run { lastError = "No printer configured"; return false }
        if (p.type == PrinterType.SYSTEM) {
            host.ui {
                host.systemPrint("V-POS test",
                    SystemPrinter.textToHtml("V-POS\n${localize(R.string.test_print)}\n${p.name}"))
            }
            return true
        }
        val bytes = EscPos().init().align(1).bold(true).line("V-POS").bold(false)
            .line("Printer test").line(p.name).feed(2).cut().bytes()
        // Sends one copy whatever prefs.copies says, and records no stats, history or queue job.
        val err = runBlocking { PrintDispatcher.sendTo(ctx, p, bytes) }
        lastError = err ?: ""; return err == null                                             // surface failures
    }

    @JavascriptInterface
    fun getInfo(): String = JSONObject().apply {
        put("app", "V-POS"); put("version", BuildConfig.VERSION_NAME); put("build", BuildConfig.VERSION_CODE)
        put("deviceName", prefs.deviceName); put("branch", prefs.branchTag)
        put("sunmi", SunmiPrinter.isConnected()); put("online", NetUtil.isOnline(ctx))
        put("queue", PrintQueue.size()); put("printerIp", activeInvoice?.ip ?: "")
        put("printerLocked", prefs.printerLocked); put("preferImage", prefs.preferImagePrint)
        put("copies", prefs.copies)
        put("deviceId", DeviceId.get(ctx))
        put("lang", LocaleManager.current(ctx))
        put("transports", JSONArray(listOf("network", "sunmi", "bluetooth", "ble", "usb", "system")))
    }.toString()

    @JavascriptInterface fun getDeviceId(): String = DeviceId.get(ctx)
    @JavascriptInterface fun getLanguage(): String = LocaleManager.current(ctx)
    @JavascriptInterface fun preferImagePrint(): Boolean = prefs.preferImagePrint

    /** True when the Sunmi print service is connected. */
    @JavascriptInterface fun isSunmi(): Boolean = SunmiPrinter.isConnected()

    @JavascriptInterface fun queueSize(): Int = PrintQueue.size()

    /** Stores the page's unsynced-sale count, clamped to 0..9999. */
    @JavascriptInterface fun reportUnsyncedSales(count: Int) { prefs.unsyncedSales = count.coerceIn(0, 9999) }
    @JavascriptInterface fun unsyncedSales(): Int = prefs.unsyncedSales

    // ---- discovered devices ----

    @JavascriptInterface fun listBluetooth(): String {
        val arr = JSONArray()
        // Returns a JSON array of name and address pairs, or an empty array when there are none.
        BluetoothPrinter.bondedDevices(ctx).forEach {
            arr.put(JSONObject().put("name", it.name).put("address", it.address))
        }
        return arr.toString()
    }

    @JavascriptInterface fun listUsb(): String {
        val arr = JSONArray()
        UsbPrinter.listDevices(ctx).forEach {
            arr.put(JSONObject().put("name", it.name).put("key", it.key))
        }
        return arr.toString()
    }

    // ---- native role-routing commands ----

    /** print(role, base64) — silent print routed to the role-pinned printer. */
    @JavascriptInterface
    fun print(role: String, base64: String) {
        // This method returns nothing, so a decode failure is reported through
        // onAndroidPrintResult with the caller's original role tag.
        val bytes = try { Base64.decode(base64, Base64.DEFAULT) } catch (e: Exception) {
            report(role, false, false, "bad base64"); return
        }
        // Unknown roles fall back to invoice, e.g. "bar" routes like "invoice".
        val r = normalizeRole(role)
        // The pinned printer is looked up here only to detect a system printer;
        // PrintDispatcher.print gets role r for the actual send.
        val pinned = pm.active(r) ?: activeInvoice
        if (pinned?.type == PrinterType.SYSTEM) {
            host.ui { host.systemPrint("V-POS $r", SystemPrinter.escposToHtml(bytes)) }
            report(role, true, false, "sent to system printer"); return
        }
        // Printing runs on the scope so the bridge thread returns at once, and the outcome,
        // including whether it was queued, arrives later via report.
        scope.launch {
            val result = PrintDispatcher.print(ctx, r, bytes)
            report(role, result.ok, result.queued, result.message)
        }
    }

    /** printText(role, text) — prints text + feed + cut via the pinned printer. */
    @JavascriptInterface
    fun printText(role: String, text: String) {
        val r = normalizeRole(role)
        val pinned = pm.active(r) ?: activeInvoice
        if (pinned?.type == PrinterType.SYSTEM) {
            host.ui { host.systemPrint("V-POS $r", SystemPrinter.textToHtml(text)) }
            report(role, true, false, "sent to system printer"); return
        }
        // Left-aligned text followed by three newlines, then a cut.
        val bytes = EscPos().init().align(0).text("$text\n\n\n").cut().bytes()
        scope.launch {
            val result = PrintDispatcher.print(ctx, r, bytes)
            report(role, result.ok, result.queued, result.message)
        }
    }

    /** printSystemHtml(jobName, html) — explicit OS print of HTML. */
    @JavascriptInterface
    fun printSystemHtml(jobName: String, html: String) {
        host.ui { host.systemPrint(jobName.ifBlank { "V-POS" }, html) }
    }

    /** cut(role) — paper cut on the role's printer. */
    @JavascriptInterface
    fun cut(role: String) {
        val bytes = EscPos().cut().bytes()
        // The cut's result is not reported back to the page.
        scope.launch { val r = normalizeRole(role); PrintDispatcher.print(ctx, r, bytes) }
    }

    /** openDrawer() — kick the drawer port. */
    @JavascriptInterface fun openDrawer() { openCashDrawer() }

    /** Finds or creates a network printer for the role and pins it. */
    @JavascriptInterface
    fun syncBranchPrinter(role: String, ip: String, port: Int) {
        val r = normalizeRole(role)
        val current = pm.active(r)
        // Honor the printer lock: a web push must not override a user-set network printer.
        if (prefs.printerLocked && current != null && current.type == PrinterType.NETWORK) return
        // A printer already in this role with the same IP and port is reused, so repeated syncs do
        // not create duplicates. A port of zero or below means 9100, for the match as for a new printer.
        val pt = if (port > 0) port else BuildConfig.DEFAULT_PRINTER_PORT
        val existing = pm.forRole(r).firstOrNull { it.ip == ip && it.port == pt }
        // A new printer gets the name "Branch" plus the role and the global paper width from
        // prefs. An existing match is pinned without changes.
        val p = existing ?: Printer(pm.newId(), "Branch $r", PrinterType.NETWORK, ip, pt, role = r, paperWidth = prefs.paperWidth).also { pm.upsert(it) }
        pm.pin(r, p.id)
        // The toast shows even when an existing printer was reused.
        host.toast(localize(R.string.branch_printer_set, ip))
    }

    @JavascriptInterface
    fun flushQueue() {
        // Toasts the count returned by PrintQueue.flush once flushing finishes.
        scope.launch { val n = PrintQueue.flush(); host.toast(localize(R.string.flushed_n, n)) }
    }

    // ---- native controls ----
    @JavascriptInterface fun toast(msg: String) { host.toast(msg) }
    @JavascriptInterface fun lock() { host.lockApp() }
    /**
     * Same effect as lock; both names call host.lockApp.
     */
    @JavascriptInterface fun lockApp() { host.lockApp() }
    @JavascriptInterface fun reload() { host.reloadPage() }
    @JavascriptInterface fun clearCache() { host.clearWebCache() }
    @JavascriptInterface fun beep() { Feedback.beep() }
    @JavascriptInterface fun vibrate(ms: Int) { Feedback.vibrate(ctx, ms.toLong()) }

    /**
     * The name is stored as given, blank included, unlike setBranchInfo, which skips blank values.
     */
    @JavascriptInterface
    fun setDeviceName(name: String) { prefs.deviceName = name }
    /**
     * The tag is stored as given, even when blank.
     */
    @JavascriptInterface
    fun setBranch(tag: String) { prefs.branchTag = tag }

    // ---- helpers ----

    private fun normalizeRole(role: String): String = when (role.lowercase()) {
        "kitchen", "kot" -> PrinterRole.KITCHEN
        "drawer", "cash" -> PrinterRole.DRAWER
        else -> PrinterRole.INVOICE
    }

    /**
     * Records a successful print only; failed prints are not passed to Stats here.
     */
    private fun bump() = Stats.recordPrint(ctx, true)

    /** Send every configured copy synchronously.
     *  Returns null on full success, else the last error. */
    private fun dispatchCopiesSync(p: Printer, bytes: ByteArray): String? {
        var err: String? = null
        // err keeps the most recent failure, and a later success does not clear it: with copies at
        // 2 and the first send failing with "timeout", the result is "timeout". With copies at 0
        // the loop never runs and null, meaning success, is returned.
        repeat(prefs.copies) { err = runBlocking { PrintDispatcher.sendTo(ctx, p, bytes) } ?: err }
        return err
    }

    private fun logHistory(role: String, p: Printer, ok: Boolean, bytes: ByteArray) {
        // History is best effort: any exception while building or adding the entry is swallowed,
        // so logging never changes the print result. The bytes are stored as base64 without line
        // breaks.
        try {
            PrintHistory.add(HistoryEntry(
                pm.newId(), role, targetLabel(p), ok,
                Base64.encodeToString(bytes, Base64.NO_WRAP),
                System.currentTimeMillis()
            ))
        } catch (_: Exception) {
        }
    }

    /**
     * There is no else branch, so this when must name every PrinterType, and a new type needs a
     * label here before the code compiles.
     */
    private fun targetLabel(p: Printer): String = when (p.type) {
        PrinterType.NETWORK -> "${p.ip}:${p.port}"
        PrinterType.SUNMI -> "Sunmi"
        PrinterType.BLUETOOTH,
        PrinterType.BLE -> p.address
        PrinterType.USB -> "USB ${p.address}"
        PrinterType.SYSTEM -> "System"
    }

    private fun report(tag: String, ok: Boolean, queued: Boolean, msg: String) {
        val json = JSONObject().apply {
            put("tag", tag); put("ok", ok); put("queued", queued); put("message", msg)
        }.toString()
        // JSONObject.quote turns the JSON into a JS string literal, so the page handler receives a
        // string to parse, not an object. The if guard does nothing on pages that define no
        // handler.
        val js = "if(window.onAndroidPrintResult){window." +
            "onAndroidPrintResult(${JSONObject.quote(json)});}"
        // Runs inside host.ui because report is called from coroutines on the scope as well as
        // from bridge calls.
        host.ui { host.evalJs(js) }
    }
}
