/*
 * Stand-in for Capacitor's BridgeActivity. The real one hosts the web page in a WebView and runs
 * its plugin calls; here the WebView is the content and the calls come in through the Bridge.
 */
package com.getcapacitor;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

/** Builds the bridge in onCreate and hands the activity's lifecycle on to every plugin. */
public class BridgeActivity extends ComponentActivity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    /** Plugins must be registered before super.onCreate, which builds the bridge. */
    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    public Bridge getBridge() {
        return bridge;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        bridge = new Bridge(this, webView, initialPlugins);
    }

    @Override public void onResume() {
        super.onResume();
        bridge.onResume();
    }

    @Override public void onPause() {
        super.onPause();
        bridge.onPause();
    }

    @Override public void onStop() {
        super.onStop();
        bridge.onStop();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        bridge.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!bridge.permissionsAnswered(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @SuppressWarnings("deprecation")
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bridge.activityAnswered(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
