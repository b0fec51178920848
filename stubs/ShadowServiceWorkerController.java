/*
 * Stand-in for the device's WebView: Robolectric's Android has no ServiceWorkerController, which
 * Capacitor's Bridge asks for on start. This shadow hands out one whose methods do nothing.
 * robolectric.properties registers it for every test.
 */
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                // Null here, whereas the platform's controller returns a settings object.
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
    }
}
