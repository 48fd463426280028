package store.ra3i.vpos.printing

/**
 * Gson stores these by constant name in the printer JSON, so renaming one breaks saved profiles.
 */
enum class PrinterType {
    NETWORK,     // LAN printer over TCP
    SUNMI,       // built-in Sunmi printer (SunmiPrinterService)
    BLUETOOTH,   // Bluetooth classic printer
    BLE,         // Bluetooth Low Energy printer
    USB,         // USB-attached printer
    SYSTEM       // system print service
}
