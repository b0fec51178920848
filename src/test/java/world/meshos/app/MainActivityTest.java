/*
 * Tests that MainActivity serves the bundled web app, and that a too-old WebView gets a recovery
 * screen instead. The static helpers are shared with CallAudioTestActivityTest. launch fakes the
 * installed WebView version before building the activity. serve asks the bridge's local server for
 * a page. recoveryView finds the recovery screen's views by tag, giving null when there is none.
 */
package world.meshos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts an activity on a device whose WebView has the given version. */
    static <T extends MainActivity> ActivityController<T> launch(Class<T> type, String webViewVersion, Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** What the bridge's local server answers the WebView for a URL. */
    static String serve(MainActivity activity, String url) throws IOException {
        // WebResourceRequest is an interface, so a proxy answers the URL, method and headers.
        // Every other method answers false, which fits boolean getters such as isForMainFrame.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(),
            new Class<?>[] { WebResourceRequest.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse(url);
                case "getMethod" -> "GET";
                case "getRequestHeaders" -> new HashMap<String, String>();
                default -> false;
            });
        // Reads the whole response body and decodes it as UTF-8.
        return new String(
            activity.getBridge().getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(),
            StandardCharsets.UTF_8);
    }

    static View recoveryView(MainActivity activity, String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    @Test
    public void loadsTheWebAppFromAssets() throws IOException {
        MainActivity activity = launch(MainActivity.class, "120.0.0.0", null).get();

        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertTrue(serve(activity, "https://localhost/").contains("<title>Mesh</title>"));
        // No view with the title tag means the version check passed.
        assertNull(recoveryView(activity, "mesh-webview-update-title"));
    }

    @Test
    public void tooOldWebViewShowsTheRecoveryScreen() {
        MainActivity activity = launch(MainActivity.class, "50.0", null).get();

        assertEquals("Update needed", ((TextView) recoveryView(activity, "mesh-webview-update-title")).getText());
        assertTrue(((TextView) recoveryView(activity, "mesh-webview-update-body")).getText().toString()
            .startsWith("Mesh needs a newer browser component"));
        View update = recoveryView(activity, "mesh-webview-update-action");
        update.performClick();
        // Pops the intent the button click queued.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", store.getDataString());
        ((ViewGroup) update.getParent()).getChildAt(3).performClick();
        // The fourth child of the buttons' parent opens a different link.
        assertEquals("https://app.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no app that can open the link, a toast says what to update.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, startActivity throws when nothing resolves the intent, and the
        // activity shows this toast instead.
        update.performClick();
        assertEquals(
            "Update Android System WebView or Chrome from your app store, then reopen Mesh.",
            ShadowToast.getTextOfLatestToast());
    }
}
