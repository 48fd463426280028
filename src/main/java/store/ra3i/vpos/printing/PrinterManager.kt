/*
 * Keeps the printer list as one JSON string in Prefs, along with a pinned printer id for each
 * role. Every read rebuilds the list from that JSON, and every change rewrites the whole string. A
 * single instance is created lazily by get, which seeds a default network invoice printer the
 * first time nothing is stored. Role lookups fall back to the first printer of that role. Deleting
 * a printer also clears any role pin that named it.
 */
package store.ra3i.vpos.printing

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import store.ra3i.vpos.BuildConfig
import store.ra3i.vpos.util.Prefs

/**
 * Stores the configured printer profiles in Prefs (JSON) and tracks the
 * "active" printer id per role.
 */
class PrinterManager private constructor(private val prefs: Prefs) {
    private val listType: Type = object : TypeToken<List<Printer>>() {}.type

    /**
     * A missing, null or unparsable value gives a new empty list instead of an error. Edits to the
     * returned list only take effect once passed to persist.
     */
    fun all(): MutableList<Printer> = try {
        gson.fromJson<MutableList<Printer>>(prefs.printersJson, listType) ?: mutableListOf()
    } catch (_: Exception) { mutableListOf() }

    private fun persist(list: List<Printer>) { prefs.printersJson = gson.toJson(list) }

    fun forRole(role: String) = all().filter { it.role == role }

    fun byId(id: String): Printer? = all().firstOrNull { it.id == id }

    /**
     * A printer with the same id is replaced in place, keeping its position; otherwise the new one
     * is appended.
     */
    fun upsert(p: Printer) {
        val list = all()
        val i = list.indexOfFirst { it.id == p.id }
        if (i >= 0) list[i] = p else list.add(p)
        persist(list)
    }

    fun delete(id: String) {
        persist(all().filterNot { it.id == id })
        // Clear any role that pointed at it.
        PrinterRole.ALL.forEach { r -> if (prefs.activePrinterId(r) == id) prefs.setActivePrinterId(r, "") }
    }

    /**
     * Example: if the invoice pin is "p1" but p1 has role kitchen, the first invoice printer is
     * returned. The result is null only when no printer has that role.
     */
    fun active(role: String): Printer? {
        val a = prefs.activePrinterId(role)
        val list = all()
        return list.firstOrNull { it.id == a && it.role == role }
            ?: list.firstOrNull { it.role == role }   // fall back to the first of that role
    }

    fun pin(role: String, id: String) = prefs.setActivePrinterId(role, id)

    /**
     * The id is "p" followed by the current epoch milliseconds in base 36.
     */
    fun newId() = "p" + System.currentTimeMillis().toString(36)

    /**
     * Seeds a default network Printer when no printers are stored yet.
     */
    private fun ensureSeed() {
        // Only a blank value or the literal "[]" counts as empty, so any other stored text, even
        // unparsable, leaves the list unseeded.
        if (prefs.printersJson.isBlank() || prefs.printersJson == "[]") {
            val seed = Printer(
                newId(),
                "Default network printer",
                PrinterType.NETWORK,
                BuildConfig.DEFAULT_PRINTER_IP,
                BuildConfig.DEFAULT_PRINTER_PORT,
                "",
                PrinterRole.INVOICE,
                prefs.paperWidth
            )
            persist(listOf(seed))
            prefs.setActivePrinterId(PrinterRole.INVOICE, seed.id)
        }
    }

    companion object {
        private val gson = Gson()
        @Volatile private var instance: PrinterManager? = null
        /**
         * The double check on the volatile field makes ensureSeed run once, before the instance is
         * visible to other callers.
         */
        fun get(ctx: Context): PrinterManager = instance ?: synchronized(this) {
            instance ?: PrinterManager(Prefs.get(ctx)).also { it.ensureSeed(); instance = it }
        }
    }
}
