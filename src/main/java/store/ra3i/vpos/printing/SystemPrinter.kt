package store.ra3i.vpos.printing

import android.app.Activity
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream

/**
 * System print route: the job is rendered as HTML in an offscreen WebView and handed to
 * Android's print framework (PrintManager), which shows the print dialog.
 */
object SystemPrinter {

    /** Each WebView is kept until its page has loaded and its adapter is handed to the PrintManager. */
    private val pending = mutableSetOf<WebView>()

    /** Must be called on the UI thread with an activity context (the print dialog needs one). */
    fun printHtml(activity: Activity, jobName: String, html: String) {
        val wv = WebView(activity)
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                if (!pending.remove(view)) return   // print each page once
                val pm = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                try {
                    pm?.print(jobName, view.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
                } catch (_: Exception) {}
            }
        }
        pending.add(wv)
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    /**
     * The text of an ESC/POS job as HTML: ESC/GS/FS/DLE sequences (with their parameter
     * bytes) and other control bytes are dropped, newlines kept, text decoded as UTF-8.
     */
    fun escposToHtml(bytes: ByteArray): String {
        val text = ByteArrayOutputStream()
        var i = 0
        fun u(k: Int) = if (k < bytes.size) bytes[k].toInt() and 0xFF else 0
        while (i < bytes.size) {
            val b = u(i)
            i += when (b) {
                0x1B -> when (u(i + 1)) {            // ESC
                    0x40, 0x32 -> 2                  // ESC @, ESC 2
                    0x70 -> 5                        // ESC p m t1 t2
                    else -> 3                        // ESC E n, ESC a n, ESC d n, ...
                }
                0x1D -> when (u(i + 1)) {            // GS
                    0x56 -> if (u(i + 2) == 0x41 || u(i + 2) == 0x42) 4 else 3   // GS V m [n]
                    0x76 -> 8 + (u(i + 4) or (u(i + 5) shl 8)) * (u(i + 6) or (u(i + 7) shl 8)) // GS v 0 m xL xH yL yH data
                    else -> 3                        // GS ! n, ...
                }
                0x1C -> 2                            // FS x
                0x10 -> 3                            // DLE EOT n
                else -> { if ((b >= 0x20 && b != 0x7F) || b == 0x0A) text.write(b); 1 }
            }
        }
        return textToHtml(String(text.toByteArray(), Charsets.UTF_8))
    }

    /** Plain text as HTML, escaped, lines kept. */
    fun textToHtml(text: String): String {
        val esc = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;")
        return "<html><head><meta charset=\"utf-8\"></head>" +
            "<body style=\"font-family:monospace\"><pre>$esc</pre></body></html>"
    }
}
