/*
 * Runs the main activity on a test start page, can register the call audio plugin, and lets the
 * "forceWebViewUpdate" intent extra force the update screen.
 */
package world.meshos.app;

import android.os.Bundle;

import com.getcapacitor.CapConfig;

/**
 * Hosts the call audio test page, optionally with the audio-focus plugin registered.
 */
public class CallAudioTestActivity extends MainActivity {

    @Override
    protected boolean requiresWebViewUpdate() {
        return getIntent().getBooleanExtra("forceWebViewUpdate", false)
            || super.requiresWebViewUpdate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate, which builds the bridge from this config.
        config = new CapConfig.Builder(this)
            .setStartPath("/call-audio-test.html")
            .create();
        if (getIntent().getBooleanExtra("prototypeAudioFocus", false)) {
            // This must happen before super.onCreate so the bridge is built with the plugin.
            registerPlugin(MeshCallAudioPlugin.class);
        }
        super.onCreate(savedInstanceState);
        android.webkit.WebSettings settings = getBridge().getWebView().getSettings();
        // Lets test audio start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}
