/*
 * Holds one process-wide link to the Sunmi built-in printer service. bind asks InnerPrinterManager
 * to bind, and the callback stores or clears the service as it connects or disconnects. Each
 * operation returns a "not connected" message when no service is held. Otherwise it calls the SDK
 * with a callback that ignores every outcome. A null result therefore only means the call did not
 * throw, not that printing succeeded.
 */
package store.ra3i.vpos.printing

import android.content.Context
import android.util.Log
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * Thin wrapper around the Sunmi SDK [SunmiPrinterService] (bound via [InnerPrinterManager]).
 */
object SunmiPrinter {
    private const val TAG = "SunmiPrinter"

    @Volatile private var service: SunmiPrinterService? = null
    /**
     * This is true as soon as bindService reports success, before onConnected arrives, so
     * isConnected checks service instead.
     */
    @Volatile private var bound = false

    fun isConnected(): Boolean = service != null

    private val callback = object : InnerPrinterCallback() {
        override fun onConnected(s: SunmiPrinterService) { service = s }
        override fun onDisconnected() { service = null }
    }

    /**
     * A fresh callback is made for each call, and every result, string and exception it receives
     * is dropped.
     */
    private fun noopResult() = object : InnerResultCallback() {
        override fun onRunResult(isSuccess: Boolean) {}
        override fun onReturnString(result: String?) {}
        override fun onRaiseException(code: Int, msg: String?) {}
        override fun onPrintResult(code: Int, msg: String?) {}
    }

    fun bind(ctx: Context) {
        if (bound) return
        try {
            // The application context is used so the binding outlives any single Activity; unbind
            // must pass the same context and callback.
            bound = InnerPrinterManager.getInstance().bindService(ctx.applicationContext, callback)
        } catch (t: Throwable) {
            Log.i(TAG, "Sunmi service not available: ${t.message}"); bound = false
        }
    }

    fun unbind(ctx: Context) {
        try { InnerPrinterManager.getInstance().unBindService(ctx.applicationContext, callback) } catch (_: Throwable) {}
        // The flags are reset even if unBindService throws, so a later bind tries again.
        bound = false; service = null
    }

    fun serialNo(): String? = try { service?.printerSerialNo } catch (_: Throwable) { null }

    /** Send a raw ESC/POS byte stream straight to the embedded head. Returns error or null. */
    fun sendRaw(data: ByteArray): String? {
        // The volatile field is copied to a local so a disconnect after this check cannot make the
        // call see null.
        val s = service ?: return "Sunmi printer not connected"
        return try { s.sendRAWData(data, noopResult()); null }
        catch (t: Throwable) { t.message ?: "Sunmi send failed" }
    }

    /** Trigger a cut via the service. Returns error or null. */
    fun cut(): String? {
        val s = service ?: return "Sunmi printer not connected"
        return try { s.cutPaper(noopResult()); null } catch (t: Throwable) { t.message ?: "Sunmi cut failed" }
    }

    fun openDrawer(): String? {
        val s = service ?: return "Sunmi printer not connected"
        return try { s.openDrawer(noopResult()); null } catch (t: Throwable) { t.message ?: "Sunmi drawer failed" }
    }
}
