/*
 * Gives Android audio focus for voice calls to one web-side session at a time. acquire checks the
 * session id, the window focus and the current owner, then requests focus; release and
 * handleOnDestroy give it up through releaseFocus. The four fields are read and written only
 * inside runOnUiThread blocks, so checks and updates run one at a time.
 */
package world.meshos.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Android audio focus for one call session at a time.
 *
 * <p>Acquiring rejects while another session owns the focus, and only the owning session can
 * release it. Losing focus is reported as an "interrupted" event.</p>
 */
@CapacitorPlugin(name = "MeshCallAudio")
public class MeshCallAudioPlugin extends Plugin {

    private AudioManager audio;
    private AudioManager.OnAudioFocusChangeListener listener;
    private AudioFocusRequest request;
    /**
     * Null means no session owns focus.
     */
    private String session;

    @PluginMethod
    public void acquire(PluginCall call) {
        String requested = call.getString("session", "");
        // Needs exactly 36 lowercase hex digits or hyphens, the length of a UUID string, so
        // uppercase ids and the empty default are rejected.
        if (!requested.matches("[a-f0-9-]{36}")) {
            call.reject("Invalid call session.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            if (!getActivity().hasWindowFocus()) {
                call.reject("Open Mesh to start a call.");
                return;
            }
            // A repeat acquire by the owner succeeds without a second request.
            if (requested.equals(session)) {
                call.resolve();
                return;
            }
            if (session != null) {
                call.reject("Another call owns audio.");
                return;
            }
            audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audio == null) {
                call.reject("Call audio unavailable.");
                return;
            }
            // The session is set before the request, so a callback that arrives during the request
            // matches the owner.
            session = requested;
            listener = change -> {
                // Any change other than GAIN counts as an interruption, including a duck, since
                // setWillPauseWhenDucked(true) makes the system report ducks here. The session
                // check ignores callbacks that arrive after release.
                if (change != AudioManager.AUDIOFOCUS_GAIN && requested.equals(session)) {
                    releaseFocus();
                    JSObject interruption = new JSObject();
                    interruption.put("session", requested);
                    notifyListeners("interrupted", interruption);
                }
            };
            int result;
            try {
                // AudioFocusRequest exists only from API 26 onward. Older devices use the request
                // call that takes a listener and a stream.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(listener, new Handler(Looper.getMainLooper()))
                        .build();
                    result = audio.requestAudioFocus(request);
                } else {
                    result = audio.requestAudioFocus(
                        listener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                    );
                }
            } catch (RuntimeException failure) {
                // This rolls back session and listener so a later acquire is not blocked.
                releaseFocus();
                call.reject("Call audio unavailable.");
                return;
            }
            // Delayed gain is turned off, so any result other than GRANTED rolls back.
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                releaseFocus();
                call.reject("Call audio unavailable.");
                return;
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void release(PluginCall call) {
        String requested = call.getString("session", "");
        getActivity().runOnUiThread(() -> {
            // A release by a session that does not own focus still resolves, but nothing changes.
            if (requested.equals(session)) {
                releaseFocus();
            }
            call.resolve();
        });
    }

    private void releaseFocus() {
        // Clearing the session first makes later focus callbacks fail their session check.
        session = null;
        if (audio != null && listener != null) {
            // If focus was requested with a request object, it is abandoned with that object;
            // otherwise the listener is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
                audio.abandonAudioFocusRequest(request);
            } else {
                audio.abandonAudioFocus(listener);
            }
        }
        request = null;
        listener = null;
    }

    @Override
    protected void handleOnDestroy() {
        // Runs on the UI thread like the other state changes.
        getActivity().runOnUiThread(this::releaseFocus);
    }
}
