package store.ra3i.vpos.printing

import java.io.ByteArrayOutputStream

/**
 * minimal esc/pos command builder. byte-level for exact control —
 * a thermal printer reads these raw.
 */
class EscPos {
    private val out = ByteArrayOutputStream()

    fun raw(bytes: ByteArray) = apply { out.write(bytes) }

    fun init() = raw(byteArrayOf(0x1B, 0x40))                    // ESC @
    fun align(a: Int) = raw(byteArrayOf(0x1B, 0x61, a.toByte())) // ESC a n
    fun bold(on: Boolean) = raw(byteArrayOf(0x1B, 0x45, (if (on) 1 else 0).toByte())) // ESC E n
    fun size(w: Int, h: Int) =                                   // GS ! n (0..7 each)
        raw(byteArrayOf(0x1D, 0x21, (((w.coerceIn(0,7)) shl 4) or (h.coerceIn(0,7))).toByte()))
    fun line(s: String) = text(s + "\n")
    fun text(s: String) = apply { out.write(encode(s)) }
    fun feed(n: Int) = raw(byteArrayOf(0x1B, 0x64, n.toByte()))   // ESC d n lines
    fun cut() = raw(byteArrayOf(0x1D, 0x56, 0x42, 0x00))          // GS V 66 0: feed to cutter, partial cut
    fun drawer() = raw(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) // ESC p m t1 t2: pin 2 pulse
    fun bytes(): ByteArray = out.toByteArray()

    companion object {
        // ascii when possible, otherwise the configured charset; utf-8 if that fails
        fun encode(s: String): ByteArray = try {
            if (s.all { it.code < 0x80 }) s.toByteArray(Charsets.US_ASCII)
            else s.toByteArray(charset(""))
        } catch (e: Exception) { s.toByteArray(Charsets.UTF_8) }
    }
}
