package store.ra3i.vpos.printing

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends raw ESC/POS bytes to a network thermal printer over TCP. */
object NetworkPrinter {

    /** @return error message, or null on success. Guarantees the socket is closed on error. */
    suspend fun send(ip: String, port: Int, data: ByteArray, timeoutMs: Int = 6000): String? =
        withContext(Dispatchers.IO) {
            var socket: Socket? = null
            try {
                socket = Socket()
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
                val out = socket.getOutputStream()
                out.write(data)
                out.flush()
                Thread.sleep(120)   // let the printer drain before we close
                null
            } catch (e: Exception) {
                // An exception without a message still yields its class name, so null is returned
                // only on success.
                e.message ?: e.javaClass.simpleName
            } finally {
                // Always close, also when writing fails after the connect.
                try { socket?.close() } catch (_: Exception) {}
            }
        }

    suspend fun ping(ip: String, port: Int, timeoutMs: Int = 1200): Boolean =
        withContext(Dispatchers.IO) {
            // Only the TCP connect is tested; use closes the socket at once, and any failure,
            // timeout included, gives false.
            try { Socket().use { it.connect(InetSocketAddress(ip, port), timeoutMs) }; true }
            catch (_: Exception) { false }
        }
}
