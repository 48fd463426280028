package store.ra3i.vpos.printing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Rasterise a bitmap into an ESC/POS `GS v 0` (raster image) data block.
 *
 * The image is converted to 1-bit (with optional Floyd–Steinberg dithering)
 * and framed with the GS v 0 header.
 */
object Raster {

    /** Dot width of the printable area for a paper size. */
    fun widthDots(paperMm: Int): Int = if (paperMm <= 58) 384 else 576

    /** Decode a base64 image and turn it into a raster ESC/POS block, or null on failure. */
    fun fromBase64(b64: String, paperMm: Int, dither: Boolean = false): ByteArray? {
        // Bad base64 or an undecodable image gives null instead of throwing.
        val src = try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }.getOrNull()
        } catch (_: Exception) { null } ?: return null
        return fromBitmap(src, widthDots(paperMm), dither)
    }

    /**
     * Bitmap → `GS v 0` block. Scales to [targetWidth] keeping aspect, converts to
     * mono, and emits MSB-first rows (padded to whole bytes) with `1 = black`.
     */
    fun fromBitmap(src: Bitmap, targetWidth: Int, dither: Boolean = false): ByteArray {
        // Keeps aspect ratio, e.g. 800x600 at 384 dots gives 288 rows; never below 1.
        val targetHeight = (src.height.toFloat() * targetWidth / src.width.toFloat()).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(src, targetWidth, targetHeight, true)

        // Rounds up to whole bytes, e.g. 384 gives 48 and 380 gives 48 with 4 padding bits.
        val bytesPerRow = (targetWidth + 7) / 8
        val height = scaled.height

        val out = ByteArrayOutputStream()
        // GS v 0 header: 1D 76 30 m xL xH yL yH   (m=0 → "normal" density)
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        // Width in bytes, then height in rows, each low byte first.
        out.write(bytesPerRow and 0xFF)
        out.write((bytesPerRow shr 8) and 0xFF)
        out.write(height and 0xFF)
        out.write((height shr 8) and 0xFF)

        // Pixel grid as gray values (0..255), with optional Floyd–Steinberg error diffusion.
        val pixels = IntArray(targetWidth)
        var errCarry = FloatArray(targetWidth)     // error carried into the current row (dithering)
        var errNext = FloatArray(targetWidth)

        for (y in 0 until height) {
            val errThis = errCarry
            scaled.getPixels(pixels, 0, targetWidth, 0, y, targetWidth, 1)
            // gray per pixel
            val gray = IntArray(targetWidth) { x ->
                val c = pixels[x]
                val a = (c ushr 24) and 0xFF
                // Pixels under half alpha print white; others use 299/587/114 luminance weights,
                // which sum to 1000, so gray stays 0..255.
                if (a < 128) 255
                else ((((c ushr 16) and 0xFF) * 299 + ((c ushr 8) and 0xFF) * 587 + (c and 0xFF) * 114) / 1000)
            }
            // emit bits MSB-first, 1 = black
            var x = 0
            var byteVal = 0
            var bitCount = 0
            while (x < targetWidth) {
                val black: Int
                if (dither) {
                    // errThis aliases errCarry, so the 7/16 share reaches the next pixel of this
                    // row. The 1/16, 3/16 and 5/16 shares go to the row below.
                    val old = gray[x] + errThis[x]
                    val newV = if (old < 128f) 0f else 255f
                    black = if (newV == 0f) 1 else 0
                    val e = old - newV
                    // distribute error
                    if (x + 1 < targetWidth) {
                        errThis[x + 1] += e * 7f / 16f
                        errNext[x + 1] += e * 1f / 16f
                    }
                    if (x > 0) errNext[x - 1] += e * 3f / 16f
                    errNext[x] += e * 5f / 16f
                } else {
                    black = if (gray[x] < 128) 1 else 0
                }
                byteVal = (byteVal shl 1) or black
                bitCount++
                if (bitCount == 8) { out.write(byteVal); byteVal = 0; bitCount = 0 }
                x++
            }
            // e.g. 3 leftover bits 101 shift left by 5 to 10100000.
            if (bitCount > 0) { // pad last partial byte (zero bits are white)
                byteVal = byteVal shl (8 - bitCount)
                out.write(byteVal)
            }
            if (dither) {
                // rotate error rows
                errThis.fill(0f)
                val tmp = errCarry; errCarry = errNext; errNext = tmp
            }
        }
        return out.toByteArray()
    }
}
