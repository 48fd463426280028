package store.ra3i.vpos.printing

import android.content.Context
import store.ra3i.vpos.util.Feedback
import store.ra3i.vpos.util.Stats

/**
 * The single print path.
 *  - SUNMI printer type → on-device integrated printer
 *  - NETWORK / BLUETOOTH / BLE / USB → raw bytes to that printer
 *  - SYSTEM → not printable here, must go through the print dialog
 * If a hardware printer is unreachable, the job is saved to the offline [PrintQueue]
 * for later delivery instead of failing silently.
 */
object PrintDispatcher {

    data class Result(val ok: Boolean, val queued: Boolean, val message: String)

    /**
     * Delivers raw bytes to a SPECIFIC printer.
     * @return error message, or null on success.
     */
    suspend fun sendTo(ctx: Context, printer: Printer, data: ByteArray): String? = when (printer.type) {
        PrinterType.SUNMI     -> SunmiPrinter.sendRaw(data)
        PrinterType.NETWORK   -> NetworkPrinter.send(printer.ip, printer.port, data)
        PrinterType.BLUETOOTH -> BluetoothPrinter.send(ctx, printer.address, data)
        PrinterType.BLE       -> BlePrinter.send(ctx, printer.address, data)
        PrinterType.USB       -> UsbPrinter.send(ctx, printer.address, data)
        /**
         * Returns a message rather than throwing, so print treats SYSTEM like any failed send and
         * then declines to queue it.
         */
        PrinterType.SYSTEM    -> "SYSTEM printer must be printed via the print dialog"
    }

    suspend fun print(ctx: Context, role: String, data: ByteArray): Result {
        val mgr = PrinterManager.get(ctx)
        // Falls back to the active invoice printer when the role has none; the error message names
        // the requested role, not invoice.
        val p = mgr.active(role) ?: mgr.active(PrinterRole.INVOICE)
            ?: return Result(false, false, "No printer configured for role '$role'")

        val err = sendTo(ctx, p, data)
        if (err == null) {
            // The second argument flags whether this print was for the invoice role.
            Stats.recordPrint(ctx, role == PrinterRole.INVOICE)
            Feedback.onPrint(ctx)
            return Result(true, false, "printed")
        }
        // System printer has no queue — surface the error.
        if (p.type == PrinterType.SYSTEM) return Result(false, false, err)

        // Any hardware printer (network/Bluetooth/USB/BLE) queues for later delivery.
        val job = PrintQueue.makeJob(mgr.newId(), p, data)
        PrintQueue.enqueue(job)
        return Result(false, true, "queued offline: $err")
    }
}
