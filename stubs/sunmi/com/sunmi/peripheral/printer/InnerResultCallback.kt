// Stand-in for the Sunmi printer SDK (a device service, served by no registry), used only so the
// app builds and runs off-device. Not the real SDK.
package com.sunmi.peripheral.printer

/** Result of one service call. */
abstract class InnerResultCallback {
    abstract fun onRunResult(isSuccess: Boolean)
    abstract fun onReturnString(result: String?)
    abstract fun onRaiseException(code: Int, msg: String?)
    abstract fun onPrintResult(code: Int, msg: String?)
}
