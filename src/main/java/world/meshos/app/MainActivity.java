/*
 * Hosts the Capacitor web app and checks, after the bridge is built, whether the installed WebView
 * is older than the bridge's minimum. If it is, the web content is replaced by a native screen
 * with a message and two buttons that open external links. requiresWebViewUpdate is the check that
 * subclasses can widen. openUpdateLink shows a toast when no installed app can handle a link.
 */
package world.meshos.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The bridge is created here, so the check below must come after this call; it is skipped
        // if the bridge is null.
        super.onCreate(savedInstanceState);

        // Replace the web content with a recovery screen when the WebView is too old.
        if (getBridge() != null && requiresWebViewUpdate()) {
            showWebViewUpdate();
        }
    }

    protected boolean requiresWebViewUpdate() {
        // This calls getBridge() without a null check, so callers test for null first.
        return !getBridge().isMinimumWebViewInstalled();
    }

    private void openUpdateLink(String url) {
        try {
            // With no app that can handle ACTION_VIEW for the link, startActivity throws
            // ActivityNotFoundException, which the toast below handles.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException unused) {
            Toast.makeText(
                this,
                "Update Android System WebView or Chrome from your app store, then reopen Mesh.",
                Toast.LENGTH_LONG
            ).show();
        }
    }

    private void showWebViewUpdate() {
        // Stops the web page loading behind the native screen that replaces it.
        getBridge().getWebView().stopLoading();
        // Converts 24 dp to pixels, for example 24 × 2.75 density = 66 px.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);

        ScrollView scroll = new ScrollView(this);
        // Stretches the content to the full screen height so that CENTER_VERTICAL can center the
        // short content.
        scroll.setFillViewport(true);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        // The tags let code find these views with findViewWithTag; the browser button has no tag.
        title.setTag("mesh-webview-update-title");
        title.setText("Update needed");
        title.setTextSize(26);
        title.setTypeface(null, Typeface.BOLD);

        TextView body = new TextView(this);
        body.setTag("mesh-webview-update-body");
        body.setText(
            "Mesh needs a newer browser component on this device. " +
            "Update Android System WebView or Chrome, then reopen Mesh."
        );
        body.setTextSize(18);
        body.setPadding(0, padding, 0, padding);

        // Opens the Play Store page of Android System WebView.
        Button update = new Button(this);
        update.setTag("mesh-webview-update-action");
        update.setText("Update Android System WebView");
        update.setOnClickListener(view -> openUpdateLink(
            "https://play.google.com/store/apps/details?id=com.google.android.webview"
        ));

        Button browser = new Button(this);
        browser.setText("Open Mesh in your browser");
        browser.setOnClickListener(view -> openUpdateLink("https://app.example/"));

        content.addView(title);
        content.addView(body);
        content.addView(update);
        content.addView(browser);

        scroll.addView(content);
        // Replaces the bridge's layout, so the WebView is no longer on screen.
        setContentView(scroll);
    }
}
