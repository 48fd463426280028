/*
 * Keeps a newest-first history of print entries, capped at MAX, as JSON in one private file. init
 * must run first because it sets the file; add reads the whole list through all, puts the new
 * entry first, trims and rewrites the file.
 */
package store.ra3i.vpos.printing

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * Local print history (last [MAX] entries), backed by a small JSON file
 * in the app's private storage.
 */
object PrintHistory {

    private const val MAX = 50
    private lateinit var file: File
    private val gson = Gson()
    private val listType = object : TypeToken<MutableList<HistoryEntry>>() {}.type

    fun init(ctx: Context) { file = File(ctx.filesDir, "print_history.json") }

    fun all(): MutableList<HistoryEntry> {
        return try {
            // A missing file, unreadable text or a JSON null all give an empty list.
            if (!file.exists()) mutableListOf() else gson.fromJson<MutableList<HistoryEntry>>(file.readText(), listType) ?: mutableListOf()
        } catch (e: Exception) { mutableListOf() }
    }

    fun add(entry: HistoryEntry) {
        try {
            val list = all()
            list.add(0, entry)                       // newest first
            // With 50 stored, adding one makes 51, so the oldest entry at the end is dropped.
            while (list.size > MAX) list.removeAt(list.size - 1)
            file.writeText(gson.toJson(list))
        } catch (_: Exception) {}
    }

    fun byId(id: String): HistoryEntry? = all().firstOrNull { it.id == id }
}
