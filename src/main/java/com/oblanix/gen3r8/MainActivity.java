/*
 * Hosts the Capacitor web app. It registers the native plugins, with some of them only when
 * ProRecorderAccess.enabled() is true, and it scales web text with the system font setting. Back
 * presses go to a page function, and page content is padded clear of the system bars and display
 * cutout. When an intent carries the "openRecorder" extra, a retry chain calls a page function to
 * open the recorder once the page defines it.
 */
package com.oblanix.gen3r8;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/** Hosts the Gen3r8 Capacitor web application. */
public class MainActivity extends BridgeActivity {
    /** The next scheduled recorder check; a new chain replaces it, so only one chain runs. */
    private Runnable recorderCheck;

    @Override public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because Capacitor builds the bridge with
        // the plugins registered at that point.
        registerPlugin(DeviceSavePlugin.class);
        registerPlugin(SleepAudioPlugin.class);
        registerPlugin(SlmCapturePlugin.class);
        registerPlugin(TakeEnvironmentPlugin.class);
        registerPlugin(NotesDictationPlugin.class);
        registerPlugin(PhoneRecorderPlugin.class);
        registerPlugin(ProRecorderAccess.class);
        if (ProRecorderAccess.enabled()) {
            registerPlugin(MicroQNetworkPlugin.class);
            registerPlugin(MicroQStreamCapturePlugin.class);
            registerPlugin(MicroQFilesPlugin.class);
            registerPlugin(MicroQExportPlugin.class);
            registerPlugin(RoomPhoneGpsPlugin.class);
            registerPlugin(RoomMicroqGpsPlugin.class);
        }
        super.onCreate(savedInstanceState);
        // The web UI follows the system font scale, never shrinking below 100%.
        var webSettings = getBridge().getWebView().getSettings();
        // A font scale of 1.3 gives 130 percent, while 0.85 gives 85, which is raised to 100.
        int userScale = Math.max(100,
                Math.round(getResources().getConfiguration().fontScale * 100f));
        webSettings.setTextZoom(userScale);
        // Web contents debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags
                & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Route back presses to the web app instead of leaving the Activity.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
            // The callback stays enabled, so the back press never finishes the Activity here, and
            // nothing happens if the page has not defined MEQBack.
            @Override public void handleOnBackPressed() {
                getBridge().getWebView().evaluateJavascript(
                        "window.MEQBack && window.MEQBack()", null);
            }
        });

        // Draw edge to edge while padding page content out of the system-bar
        // and display-cutout regions.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            int systemTypes = WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout();
            Insets safe = insets.getInsets(systemTypes);
            view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            // The insets are consumed after padding, so child views do not pad for the same bars
            // again.
            return new WindowInsetsCompat.Builder(insets)
                    .setInsets(systemTypes, Insets.NONE)
                    .build();
        });
        ViewCompat.requestApplyInsets(content);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so the check below reads its openRecorder extra.
        setIntent(intent);
        openRecorderWhenReady(10);
    }

    @Override public void onResume() {
        super.onResume();
        openRecorderWhenReady(10);
    }

    /**
     * Retries every 250 ms, up to 10 attempts and so about 2.5 s, until the page reports that
     * MEQOpenRecorder ran. It stops at once without the extra or a bridge.
     */
    private void openRecorderWhenReady(int attempts) {
        if (attempts <= 0 || isFinishing() || getIntent() == null
                || !getIntent().getBooleanExtra("openRecorder", false)
                || getBridge() == null) return;
        // onNewIntent followed by onResume would otherwise start two chains.
        getBridge().getWebView().removeCallbacks(recorderCheck);
        recorderCheck = () -> {
            if (isFinishing()) return;
            getBridge().getWebView().evaluateJavascript(
                    "(()=>{if(window.MEQOpenRecorder){window.MEQOpenRecorder();return true;}return false;})()",
                    result -> {
                        // evaluateJavascript returns the result JSON-encoded, so a true boolean
                        // arrives as the string "true".
                        if ("true".equals(result)) {
                            // Removing the extra means a later onResume does not open the recorder
                            // again.
                            getIntent().removeExtra("openRecorder");
                        } else {
                            openRecorderWhenReady(attempts - 1);
                        }
                    });
        };
        getBridge().getWebView().postDelayed(recorderCheck, 250);
    }
}
