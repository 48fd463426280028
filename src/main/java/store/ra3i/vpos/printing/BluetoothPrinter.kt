package store.ra3i.vpos.printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * bluetooth classic (SPP) sender for printers.
 * Connects once per job over the serial profile (SPP),
 * writes the raw ESC/POS bytes, and disconnects.
 *
 * Returns null on success or a short error message. All socket I/O
 * runs on Dispatchers.IO.
 */
object BluetoothPrinter {

    /** SPP serial-port profile UUID. */
    private val SPP_UUID: UUID = UUID
        .fromString("00001101-0000-1000-8000-00805F9B34FB")

    data class BtDevice(val name: String, val address: String)

    private fun adapter(ctx: Context): BluetoothAdapter? {
        // adapter can be null on devices with no bt chip — caller must
        // null-check before paired/connect.
        return try {
            val mgr = ctx.getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager
            mgr?.adapter
        } catch (e: Exception) { null }
    }

    /**
     * List already-bonded devices. Empty list when Bluetooth is
     * unsupported or permission is denied.
     * Does not do socket I/O.
     */
    fun bondedDevices(ctx: Context): List<BtDevice> = try {
        adapter(ctx)?.bondedDevices?.map {
            BtDevice(it.name ?: it.address, it.address)
        } ?: emptyList()
    } catch (se: SecurityException) {
        // permission not granted — return empty rather than crashing
        emptyList()
    } catch (e: Exception) { emptyList() }

    /**
     * Open an rfcomm socket to [mac], write [data], disconnect.
     * Runs on Dispatchers.IO. Returns null on success and a
     * short error message on failure.
     */
    suspend fun send(
        ctx: Context,
        mac: String,
        data: ByteArray
    ): String? = withContext(Dispatchers.IO) {
        val btAdapter = adapter(ctx) ?: return@withContext "Bluetooth unavailable"
        if (!btAdapter.isEnabled) return@withContext "Bluetooth is off"
        val device = try { btAdapter.getRemoteDevice(mac) }
            catch (e: Exception) {
                return@withContext "Bad Bluetooth address"
            }
        var socket: BluetoothSocket? = null
        try {
            // secure rfcomm socket on the SPP UUID
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            // cancel discovery before connecting
            try { btAdapter.cancelDiscovery() } catch (e: Exception) {}
            socket.connect()
            val out = socket.outputStream
            out.write(data)
            out.flush()
            // short pause before the socket is closed
            Thread.sleep(150)
            null
        } catch (se: SecurityException) {
            "Bluetooth permission denied"
        } catch (e: Exception) {
            e.message ?: "Bluetooth send failed"
        } finally {
            try { socket?.close() } catch (e: Exception) {}
        }
    }
}
