package store.ra3i.vpos.printing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USB sender for printers attached in host mode. A device is identified by its
 * "vendorId:productId" key (hex), which is what a USB printer stores in Printer.address.
 * Each job opens the device, writes the raw ESC/POS bytes to the printer interface's
 * bulk OUT endpoint and closes it again.
 *
 * Returns null on success or a short error message.
 */
object UsbPrinter {

    private const val CHUNK = 4096       // bytes per bulk transfer
    private const val TIMEOUT_MS = 5000  // per bulk transfer

    data class UsbDev(val name: String, val key: String)

    private fun manager(ctx: Context): UsbManager? =
        try { ctx.getSystemService(Context.USB_SERVICE) as? UsbManager } catch (e: Exception) { null }

    private fun keyOf(d: UsbDevice) = "%04x:%04x".format(d.vendorId, d.productId)

    /** Attached USB devices; empty when USB host is unavailable. */
    fun listDevices(ctx: Context): List<UsbDev> = try {
        manager(ctx)?.deviceList?.values?.map {
            val name = try { it.productName } catch (e: Exception) { null }
            UsbDev(name ?: it.deviceName, keyOf(it))
        } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /**
     * Find the device for [key] and write [data] to it. Without USB permission the
     * system dialog is requested and an error returned, so the job can be retried.
     */
    suspend fun send(ctx: Context, key: String, data: ByteArray): String? = withContext(Dispatchers.IO) {
        val um = manager(ctx) ?: return@withContext "USB unavailable"
        val device = um.deviceList.values.firstOrNull { keyOf(it).equals(key, true) }
            ?: return@withContext "USB printer not attached"
        if (!um.hasPermission(device)) {
            try {
                val pi = PendingIntent.getBroadcast(ctx, 0,
                    Intent(ctx.packageName + ".USB_PERMISSION").setPackage(ctx.packageName),
                    PendingIntent.FLAG_IMMUTABLE)
                um.requestPermission(device, pi)
            } catch (e: Exception) {}
            return@withContext "USB permission requested"
        }
        val (intf, ep) = findBulkOut(device) ?: return@withContext "No USB bulk OUT endpoint"
        val conn = um.openDevice(device) ?: return@withContext "USB open failed"
        try {
            if (!conn.claimInterface(intf, true)) return@withContext "USB claim failed"
            var offset = 0
            while (offset < data.size) {
                val end = minOf(offset + CHUNK, data.size)
                val chunk = data.copyOfRange(offset, end)
                if (conn.bulkTransfer(ep, chunk, chunk.size, TIMEOUT_MS) < 0) return@withContext "USB write failed"
                offset = end
            }
            null
        } catch (e: Exception) {
            e.message ?: "USB send failed"
        } finally {
            try { conn.releaseInterface(intf) } catch (e: Exception) {}
            try { conn.close() } catch (e: Exception) {}
        }
    }

    /** First interface with a bulk OUT endpoint, printer-class interfaces first. */
    private fun findBulkOut(d: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        val interfaces = (0 until d.interfaceCount).map { d.getInterface(it) }
            .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_PRINTER) 0 else 1 }
        for (intf in interfaces) {
            for (i in 0 until intf.endpointCount) {
                val ep = intf.getEndpoint(i)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.direction == UsbConstants.USB_DIR_OUT) {
                    return intf to ep
                }
            }
        }
        return null
    }
}
