/*
 * Robolectric tests drive the MeshCallAudio plugin through the Capacitor JavaScript bridge the way
 * the page would, then check the shadow AudioManager and the scripts sent back to the WebView.
 * Each test gets a fresh activity, launched with the prototypeAudioFocus extra and already holding
 * window focus. It posts bridge messages through call(), which drains the loopers and returns the
 * last evaluated script, and checks whether that script resolved or rejected with a given message.
 * Together the tests pin down the rules for audio focus: one owning session at a time, only the
 * owner may release, focus loss ends the session, and destroying the activity gives focus back.
 */
package world.meshos.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static world.meshos.app.MainActivityTest.launch;
import static world.meshos.app.MainActivityTest.serve;

import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CallAudioTestActivityTest {

    private static final String SESSION = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String OTHER = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    /**
     * Only a fragment of the response JSON; tests check for it with contains, so any resolved call
     * matches whatever data it carries.
     */
    private static final String RESOLVED = "\"success\":true";

    private ActivityController<CallAudioTestActivity> controller;
    private CallAudioTestActivity activity;
    private WebView webView;
    private ShadowAudioManager audio;
    /**
     * Pre-incremented per message, so the first call in a test uses id 1; JUnit builds a new
     * instance per test, so ids restart each time.
     */
    private int callbackId;

    @Before
    public void launchWithThePlugin() {
        // Window focus is granted here because acquire is refused without it, as
        // acquireIsRefusedWithoutWindowFocus shows.
        controller = launch(CallAudioTestActivity.class, "120.0.0.0", new Intent().putExtra("prototypeAudioFocus", true))
            .windowFocusChanged(true);
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        audio = shadowOf(activity.getSystemService(AudioManager.class));
    }

    /** Calls MeshCallAudio as the page does and returns the last script the WebView was sent. */
    private String call(String method, String options) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + ++callbackId + "\",\"pluginId\":\"MeshCallAudio\","
                + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Background loopers are drained first, and the main looper is idled again afterwards, so
        // work they post back to the main thread also runs before the result is read.
        ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        shadowOf(Looper.getMainLooper()).idle();
        // If the call produced no reply, this is still whatever script was sent before it.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private String acquire(String session) {
        return call("acquire", "{\"session\":\"" + session + "\"}");
    }

    private String release(String session) {
        return call("release", "{\"session\":\"" + session + "\"}");
    }

    @Test
    public void hostsTheCallAudioTestPage() throws IOException {
        assertEquals("https://localhost/call-audio-test.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(webView.getSettings().getMediaPlaybackRequiresUserGesture());
        assertNotNull(activity.getBridge().getPlugin("MeshCallAudio"));
        String page = serve(activity, "https://localhost/call-audio-test.html");
        assertTrue(page.contains("callAudio.acquire({ session })"));
    }

    @Test
    public void withoutExtrasThePluginIsAbsentAndAnUpdateCanBeForced() {
        CallAudioTestActivity forced = launch(
            CallAudioTestActivity.class, "120.0.0.0", new Intent().putExtra("forceWebViewUpdate", true)).get();

        assertNull(forced.getBridge().getPlugin("MeshCallAudio"));
        assertNotNull(MainActivityTest.recoveryView(forced, "mesh-webview-update-title"));
    }

    @Test
    public void acquireGivesFocusToOneValidSessionAtATime() {
        assertTrue(acquire(SESSION).contains(RESOLVED));
        // The shadow records each focus request, which lets later assertions compare request
        // identity.
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, request.audioFocusRequest.getAudioAttributes().getUsage());

        assertTrue(acquire(SESSION).contains(RESOLVED));
        // A repeat acquire by the owner resolves without a new focus request, so the recorded
        // request is the same object.
        assertSame(request, audio.getLastAudioFocusRequest());
        assertTrue(acquire(OTHER).contains("Another call owns audio."));
        assertTrue(acquire("").contains("Invalid call session."));
        // OTHER in upper case is rejected as invalid rather than as "Another call owns audio.", so
        // the session format is checked before ownership.
        assertTrue(acquire(OTHER.toUpperCase()).contains("Invalid call session."));
    }

    @Test
    public void acquireIsRefusedWithoutWindowFocus() {
        // Focus is taken away after setup, so this is the only difference from the other tests.
        controller.windowFocusChanged(false);

        assertTrue(acquire(SESSION).contains("Open Mesh to start a call."));
    }

    @Test
    public void aRefusedFocusRequestLeavesNoOwner() {
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // After this refusal, OTHER can acquire, which shows the failed request left SESSION as no
        // owner.
        assertTrue(acquire(SESSION).contains("Call audio unavailable."));

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertTrue(acquire(OTHER).contains(RESOLVED));
    }

    @Test
    public void onlyTheOwnerReleasesFocus() {
        acquire(SESSION);

        // A non-owner's release still resolves but abandons nothing.
        assertTrue(release(OTHER).contains(RESOLVED));
        assertNull(audio.getLastAbandonedAudioFocusRequest());
        assertTrue(release(SESSION).contains(RESOLVED));
        // The abandoned request is the very object that was granted to SESSION.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(acquire(OTHER).contains(RESOLVED));
    }

    @Test
    public void focusLossEndsTheSessionWithAnInterruptedEvent() {
        // The listener must be registered before the loss, and the event comes back through this
        // addListener callback, hence the methodName check below.
        call("addListener", "{\"eventName\":\"interrupted\"}");
        acquire(SESSION);

        // The listener stored in the request is called directly to simulate a transient loss; even
        // that ends the session, since OTHER can acquire afterwards.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idle();
        String event = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(event.contains("\"methodName\":\"addListener\""));
        assertTrue(event.contains("\"data\":{\"session\":\"" + SESSION + "\"}"));
        assertTrue(acquire(OTHER).contains(RESOLVED));
    }

    @Test
    public void destroyingTheActivityAbandonsFocus() {
        acquire(SESSION);

        // Goes through the normal lifecycle order to reach destroy.
        controller.pause().stop().destroy();
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }
}
