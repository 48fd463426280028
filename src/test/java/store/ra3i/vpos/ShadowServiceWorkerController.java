package store.ra3i.vpos;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no WebView provider, so the framework's ServiceWorkerController cannot be
 * had there; this shadow hands out a plain one that keeps the client it is given.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    public static ServiceWorkerClient client;

    @Implementation
    public static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
        };
    }
}
