// Stand-in for the Sunmi printer SDK (a device service, served by no registry), used only so the
// app builds and runs off-device. Not the real SDK.
package com.sunmi.peripheral.printer

/** Told when the printer service is bound or lost. */
abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)
    abstract fun onDisconnected()
}
