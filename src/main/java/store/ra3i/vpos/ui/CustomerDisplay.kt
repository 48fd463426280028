package store.ra3i.vpos.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Presentation
import android.hardware.display.DisplayManager
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Customer-facing screen: shows a web page on a second (presentation) display while one is
 * attached. MainActivity calls refresh on every resume and dismiss when it is destroyed.
 */
object CustomerDisplay {

    private var presentation: Presentation? = null
    private var web: WebView? = null
    private var owner: Activity? = null
    private var shownUrl: String? = null

    /**
     * Shows [url] on the first presentation display; with no such display or a blank url the
     * screen is taken away. The page is reloaded only when the url changed.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun refresh(activity: Activity, url: String) {
        val display = try {
            activity.getSystemService(DisplayManager::class.java)
                ?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.firstOrNull()
        } catch (_: Exception) {
            null
        }
        if (display == null || url.isBlank()) {
            dismiss()
            return
        }
        val current = presentation
        // Still showing on the same display for the same activity: at most a new page.
        if (current != null && current.isShowing && owner === activity &&
            current.display.displayId == display.displayId
        ) {
            if (url != shownUrl) {
                shownUrl = url
                web?.loadUrl(url)
            }
            return
        }
        dismiss()
        try {
            val p = Presentation(activity, display)
            // The WebView takes the presentation's context, so it renders with that display's metrics.
            val view = WebView(p.context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = WebViewClient()
            }
            p.setContentView(view)
            presentation = p
            web = view
            owner = activity
            p.show()
            shownUrl = url
            view.loadUrl(url)
        } catch (_: Exception) {
            // The display went away meanwhile (InvalidDisplayException) or the window was refused.
            dismiss()
        }
    }

    /** Ends the customer screen, if any. */
    fun dismiss() {
        try {
            presentation?.dismiss()
        } catch (_: Exception) {
        }
        try {
            web?.destroy()
        } catch (_: Exception) {
        }
        presentation = null
        web = null
        owner = null
        shownUrl = null
    }
}
