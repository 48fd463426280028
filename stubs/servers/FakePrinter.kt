// Stand-in for a network receipt printer (ESC/POS over raw TCP, port 9100 on a real one), a device
// that cannot be had here. It listens on a loopback address (or a test namespace's own address),
// keeps every byte each connection sends, and answers a DLE EOT n status request with a status
// byte, as a printer does. Runs and tests point the printer's IP and port settings at it.
package store.ra3i.vpos.stubs

import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

class FakePrinter(val host: String = "127.0.0.1", port: Int = 0) {
    /** One slot per accepted connection, in accept order; filled when the connection ends. */
    private val slots = mutableListOf<ByteArray?>()

    private var acceptor: Thread? = null
    @Volatile private var server = listen(port)

    /** The port it listens on: the one given, or the one picked when 0 was given. */
    val port: Int = server.localPort

    /** Bytes of each ended connection that carried any, in the order the connections came. */
    val jobs: List<ByteArray> get() = synchronized(slots) { slots.filterNotNull().filter { it.isNotEmpty() } }

    /** Everything received, all connections together. */
    val received: ByteArray get() = jobs.fold(ByteArray(0)) { a, b -> a + b }

    /** False: the listener is closed and connects are refused, as with a printer switched off. */
    var online = true
        set(v) {
            if (v == field) return
            field = v
            // The listening socket lives until the blocked accept() returns, so wait for that.
            if (v) server = listen(port) else { server.close(); acceptor?.join() }
        }

    private fun listen(p: Int): ServerSocket {
        val s = ServerSocket()
        s.reuseAddress = true
        s.bind(InetSocketAddress(host, p))
        acceptor = thread(isDaemon = true) {
            while (!s.isClosed) try {
                val c = s.accept()
                serve(c, synchronized(slots) { slots.add(null); slots.size - 1 })
            } catch (_: Exception) {}
        }
        return s
    }

    private fun serve(c: Socket, slot: Int) = thread(isDaemon = true) {
        val buf = ByteArrayOutputStream()
        try {
            c.use {
                val inp = it.getInputStream().buffered()
                var p1 = -1; var p2 = -1
                while (true) {
                    val b = inp.read()
                    if (b < 0) break
                    buf.write(b)
                    // DLE EOT n (n = 1..4): real-time status. 0x12 = the fixed bits only: online,
                    // cover closed, paper present, no error.
                    if (p2 == 0x10 && p1 == 0x04 && b in 1..4) { it.getOutputStream().write(0x12); it.getOutputStream().flush() }
                    p2 = p1; p1 = b
                }
            }
        } catch (_: Exception) {
        } finally {
            synchronized(slots) { slots[slot] = buf.toByteArray() }
        }
    }
}

/** Standalone: `FakePrinter [port [host]]`, default 9100 on 127.0.0.1; logs each job. */
fun main(args: Array<String>) {
    val p = FakePrinter(args.getOrElse(1) { "127.0.0.1" }, args.getOrNull(0)?.toInt() ?: 9100)
    println("FakePrinter listening on ${p.host}:${p.port}")
    var seen = 0
    while (true) {
        Thread.sleep(300)
        val jobs = p.jobs
        while (seen < jobs.size) { println("job ${seen + 1}: ${jobs[seen].size} bytes"); seen++ }
    }
}
