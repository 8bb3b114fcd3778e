// Stand-in for the ServiceWorkerController that a device's WebView provider supplies and Robolectric
// lacks: Capacitor's Bridge sets its service worker client on it at every start.
package com.ralbera.customer.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    // Keeps the client that the bridge sets, which is all the bridge asks of it.
    static final class Controller extends ServiceWorkerController {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // Null here, unlike the platform's controller, which returns a settings object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // Only stores the client and never calls it, whereas on a device it receives the
            // service workers' requests.
            this.client = client;
        }
    }
}
