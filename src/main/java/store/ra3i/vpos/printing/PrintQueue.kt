package store.ra3i.vpos.printing

import android.content.Context
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import store.ra3i.vpos.util.Stats

/**
 * Durable print queue.
 * Print jobs are persisted locally as JSON and sent later, in order, by [flush].
 */
object PrintQueue {
    private val gson = Gson()
    /**
     * The element type is captured here because generic type arguments are erased at runtime, and
     * Gson needs it to rebuild PrintJob objects.
     */
    private val listType: Type = object : TypeToken<MutableList<PrintJob>>() {}.type
    private var file: File? = null
    private var appCtx: Context? = null
    private val mutex = Mutex()

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        file = File(ctx.filesDir, "print_queue.json")
    }

    /**
     * A missing or unparsable file reads as an empty queue, so the next save overwrites it.
     */
    private fun load(): MutableList<PrintJob> = try {
        val f = file
        if (f != null && f.exists()) gson.fromJson(f.readText(), listType) ?: mutableListOf() else mutableListOf()
    } catch (e: Exception) { mutableListOf() }

    private fun save(list: List<PrintJob>) {
        try { file?.writeText(gson.toJson(list)) } catch (e: Exception) { /* best effort */ }
    }

    fun size(): Int = load().size

    /** Add a job to the persisted queue. */
    suspend fun enqueue(job: PrintJob) = mutex.withLock {
        val l = load(); l.add(job); save(l)
    }

    /** Build a queued job from a printer + raw print bytes. */
    fun makeJob(id: String, printer: Printer, data: ByteArray): PrintJob =
        PrintJob(
            id = id, type = printer.type, ip = printer.ip, port = printer.port,
            address = printer.address, role = printer.role,
            dataB64 = Base64.encodeToString(data, Base64.NO_WRAP),
            createdAt = System.currentTimeMillis()
        )

    /**
     * Try to send every queued job in order; keep in the queue only those
     * that still fail (printer still down). Returns how many were flushed.
     */
    suspend fun flush(): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Before init there is no context, so flush sends nothing and returns 0; leaving
            // withLock this way still releases the mutex.
            val ctx = appCtx ?: return@withContext 0
            val l = load()
            if (l.isEmpty()) return@withContext 0
            var flushed = 0
            val keep = mutableListOf<PrintJob>()
            for (j in l) {
                val bytes = try { Base64.decode(j.dataB64, Base64.NO_WRAP) } catch (e: Exception) { null }
                // Jobs whose data cannot be decoded are dropped for good and not counted as
                // flushed.
                if (bytes == null) continue // corrupt -> drop
                val p = Printer(id = j.id, name = "queued", type = j.type, ip = j.ip, port = j.port, address = j.address, role = j.role)
                val err = PrintDispatcher.sendTo(ctx, p, bytes)
                if (err == null) { flushed++; Stats.recordPrint(ctx, j.role == PrinterRole.INVOICE) } else keep.add(j)
            }
            // Rewrites the whole queue with only the failed jobs, in their original order.
            save(keep)
            flushed
        }
    }

    suspend fun clear() = mutex.withLock { save(emptyList()) }
}
