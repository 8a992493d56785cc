/* Stand-in for Capacitor's bridge (the real one runs plugins from a web page's JavaScript). */
package com.getcapacitor;

import androidx.activity.ComponentActivity;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.ArrayList;
import java.util.List;

/** Base of every plugin: its bridge, permissions by alias, and results of started activities. */
public class Plugin {
    private Bridge bridge;

    void attach(Bridge bridge) {
        this.bridge = bridge;
    }

    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public ComponentActivity getActivity() {
        return bridge.getActivity();
    }

    /** Sends an event to every listener the page added for it. */
    protected void notifyListeners(String eventName, JSObject data) {
        bridge.event(this, eventName, data);
    }

    String[] permissions(String alias) {
        List<String> names = new ArrayList<>();
        CapacitorPlugin plugin = getClass().getAnnotation(CapacitorPlugin.class);
        for (Permission permission : plugin.permissions()) {
            if (permission.alias().equals(alias)) names.addAll(List.of(permission.strings()));
        }
        return names.toArray(new String[0]);
    }

    /** GRANTED when Android grants every permission of the alias, DENIED once asked and refused. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (ContextCompat.checkSelfPermission(getContext(), permission)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return bridge.wasDenied(permission) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias; once answered, the @PermissionCallback method runs with call. */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissions(alias), call, callbackName);
    }

    /** Starts intent; once it answers, the @ActivityCallback method runs with call and the result. */
    protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startForResult(this, intent, call, callbackName);
    }

    protected void handleOnPause() {}

    protected void handleOnResume() {}

    protected void handleOnStop() {}

    protected void handleOnDestroy() {}
}
