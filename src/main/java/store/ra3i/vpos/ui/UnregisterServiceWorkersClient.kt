package store.ra3i.vpos.ui

import android.webkit.WebResourceRequest
import androidx.webkit.ServiceWorkerClientCompat

/** Lets every service worker request through without intercepting it. */
class UnregisterServiceWorkersClient : ServiceWorkerClientCompat() {
	/**
	 * Returning null lets each service worker request load normally.
	 */
	override fun shouldInterceptRequest(request: WebResourceRequest) = null
}
