// Stand-in for the Sunmi printer SDK (a device service, served by no registry), used only so the
// app builds and runs off-device. Not the real SDK.
package com.sunmi.peripheral.printer

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Binds the printer service. As on an ordinary phone there is no Sunmi printer unless a run
 * sets [present]; then binding succeeds and onConnected is posted on the main looper, as a
 * service connection would report it.
 */
class InnerPrinterManager private constructor() {

    /** The one printer head of this device; a run reads what it printed here. */
    val service = SunmiPrinterService()

    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean {
        if (!present) return false
        Handler(Looper.getMainLooper()).post { callback.onConnected(service) }
        return true
    }

    fun unBindService(context: Context, callback: InnerPrinterCallback) {
        Handler(Looper.getMainLooper()).post { callback.onDisconnected() }
    }

    companion object {
        /** Whether this device has a Sunmi printer; false by default. */
        @Volatile var present = false

        private val instance = InnerPrinterManager()

        fun getInstance(): InnerPrinterManager = instance
    }
}
