// Stand-in for the Sunmi printer SDK (a device service, served by no registry), used only so the
// app builds and runs off-device. Not the real SDK.
package com.sunmi.peripheral.printer

import java.io.ByteArrayOutputStream

/**
 * The printer head: raw data, cut and drawer commands land in one byte buffer, in the order
 * they were sent, as the head would receive them.
 */
class SunmiPrinterService {
    private val out = ByteArrayOutputStream()

    var printerSerialNo: String = "STANDIN0001"

    /** Everything sent to the head so far. */
    val printed: ByteArray get() = synchronized(out) { out.toByteArray() }

    fun clear() = synchronized(out) { out.reset() }

    fun sendRAWData(data: ByteArray, callback: InnerResultCallback?) = take(data, callback)

    fun cutPaper(callback: InnerResultCallback?) = take(byteArrayOf(0x1D, 0x56, 0x42, 0x00), callback)      // GS V 66 0

    fun openDrawer(callback: InnerResultCallback?) = take(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte()), callback) // ESC p 0 25 250

    private fun take(bytes: ByteArray, callback: InnerResultCallback?) {
        synchronized(out) { out.write(bytes) }
        callback?.onRunResult(true)
    }
}
