/*
 * Pushes a byte array to a Bluetooth LE device by turning the callback-driven GATT API into one
 * suspending call on the IO dispatcher. The GATT callback completes CompletableDeferreds that send
 * awaits in a fixed order: connection, then service discovery, then one acknowledgement per chunk
 * write. A one-slot array hands the write callback the deferred for the chunk currently in flight.
 * On every exit path, errors included, the finally block disconnects and closes any GATT handle
 * that was opened.
 */
package store.ra3i.vpos.printing

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Sends raw bytes to a BLE printer over GATT. The job is written in small
 * chunks to the first writable characteristic found after service discovery,
 * using write-without-response when the characteristic supports it.
 *
 * Returns null on success; an error string on failure.
 */
object BlePrinter {

    /**
     * Twenty bytes fits one write at the default BLE ATT MTU of 23, since no larger MTU is
     * requested here.
     */
    private const val CHUNK = 20 // bytes per characteristic write

    suspend fun send(ctx: Context, mac: String, data: ByteArray): String? =
        withContext(Dispatchers.IO) {
            val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
                ?: return@withContext "Bluetooth unavailable"
            val adapter = bm.adapter ?: return@withContext "Bluetooth unavailable"
            if (!adapter.isEnabled) return@withContext "Bluetooth is off"
            val device = try {
                adapter.getRemoteDevice(mac)
            } catch (_: Exception) {
                return@withContext "Bad BLE address"
            }

            val connected = CompletableDeferred<Boolean>()
            val discovered = CompletableDeferred<Boolean>()
            // The callback object reads slot 0 when a write completes, so the loop swaps in a
            // fresh deferred for each chunk.
            val writeAck = arrayOfNulls<CompletableDeferred<Boolean>>(1)
            var gatt: BluetoothGatt? = null

            try {
                gatt = device.connectGatt(ctx, false, object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                        when (newState) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                try { g.discoverServices() } catch (_: Exception) {}
                                // Discovery is started before connection is signalled, so the
                                // discovered deferred may complete at any time after this point.
                                if (!connected.isCompleted) connected.complete(true)
                            }
                            BluetoothProfile.STATE_DISCONNECTED -> {
                                // A disconnect before any connect completes with false, so send
                                // fails at once instead of waiting out the timeout; a later
                                // disconnect is ignored by the guard.
                                if (!connected.isCompleted) connected.complete(false)
                            }
                        }
                    }

                    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                        if (!discovered.isCompleted) discovered.complete(status == BluetoothGatt.GATT_SUCCESS)
                    }

                    override fun onCharacteristicWrite(
                        g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int
                    ) {
                        writeAck[0]?.let { if (!it.isCompleted) it.complete(status == BluetoothGatt.GATT_SUCCESS) }
                    }
                }, BluetoothDevice.TRANSPORT_LE)

                // A timeout yields null, which the elvis turns into the same failure as a refused
                // connection.
                val didConnect = withTimeoutOrNull(8_000) { connected.await() } ?: false
                if (!didConnect) return@withContext "BLE connect timeout"

                val services = withTimeoutOrNull(8_000) { discovered.await() } ?: false
                if (!services) return@withContext "BLE services not found"

                val ch = findWritable(gatt) ?: return@withContext "No writable BLE characteristic"
                // Kotlin's infix and binds tighter than !=, so this tests the masked bit.
                val noResponse = ch.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                ch.writeType = if (noResponse) {
                    BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                } else {
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                }

                var offset = 0
                // For example, 45 bytes go out as writes of 20, 20 and 5 bytes, with offset moving
                // 0, 20, 40, 45; empty data sends nothing but still connects.
                while (offset < data.size) {
                    val end = minOf(offset + CHUNK, data.size)
                    val chunk = data.copyOfRange(offset, end)
                    val ack = CompletableDeferred<Boolean>()
                    // The deferred is stored before the write starts, so a fast callback completes
                    // this chunk's ack rather than the previous one.
                    writeAck[0] = ack
                    if (!writeChunk(gatt, ch, chunk)) return@withContext "BLE write rejected"
                    // Unacknowledged writes produce no callback to wait on, so they are paced only
                    // by the fixed delay.
                    if (noResponse) {
                        delay(20) // fixed pause between unacknowledged writes
                    } else {
                        withTimeoutOrNull(3_000) { ack.await() } // a missing ack does not stop the job
                    }
                    offset = end
                }
                delay(150) // short pause before disconnecting
                null
            } catch (_: SecurityException) {
                "Bluetooth permission denied"
            } catch (e: Exception) {
                // Any other failure becomes its message, or a generic string when the exception
                // has none.
                e.message ?: "BLE send failed"
            } finally {
                gatt?.let {
                    // Each step is guarded on its own so close still runs if disconnect throws.
                    try { it.disconnect() } catch (_: Exception) {}
                    try { it.close() } catch (_: Exception) {}
                }
            }
        }

    /**
     * Returns the first characteristic, in the order services were discovered, that allows either
     * kind of write; null when none does.
     */
    private fun findWritable(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        for (service in gatt.services) {
            for (c in service.characteristics) {
                val p = c.properties
                if (p and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 ||
                    p and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                ) {
                    return c
                }
            }
        }
        return null
    }

    @Suppress("DEPRECATION")
    private fun writeChunk(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, bytes: ByteArray): Boolean =
        try {
            // From API 33 the write takes the bytes and returns a status code; the older path
            // stores the bytes on the characteristic and returns whether the write was queued, and
            // any exception counts as a rejected write.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(ch, bytes, ch.writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                ch.value = bytes
                gatt.writeCharacteristic(ch)
            }
        } catch (_: Exception) {
            false
        }
}
