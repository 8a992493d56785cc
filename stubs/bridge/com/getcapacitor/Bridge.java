/*
 * Stand-in for Capacitor's bridge. The real bridge runs plugins from the JavaScript of a web page
 * inside a WebView; here the calls come in through call(...) and what they settle with goes to a
 * Listener (a console or a test standing in for the page).
 */
package com.getcapacitor;

import androidx.activity.ComponentActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the plugins by their @CapacitorPlugin name and runs their methods on one thread. */
public class Bridge {
    /** The sender of the calls: what they settle with, and the plugins' events. */
    public interface Listener extends PluginCall.Answer {
        void event(String pluginId, String eventName, JSObject data);
    }

    private final ComponentActivity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final HandlerThread thread = new HandlerThread("CapacitorPlugins");
    private final Handler handler;
    private final Map<Integer, Object[]> waiting = new ConcurrentHashMap<>();
    private final Set<String> denied = ConcurrentHashMap.newKeySet();
    private int nextRequest = 1;
    private volatile Listener listener;

    Bridge(ComponentActivity activity, WebView webView, Collection<Class<? extends Plugin>> classes) {
        this.activity = activity;
        this.webView = webView;
        thread.start();
        handler = new Handler(thread.getLooper());
        for (Class<? extends Plugin> type : classes) {
            try {
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.attach(this);
                plugins.put(name(plugin), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
        }
        for (Plugin plugin : plugins.values()) plugin.load();
    }

    private static String name(Plugin plugin) {
        return plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
    }

    public WebView getWebView() {
        return webView;
    }

    public ComponentActivity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The names of the plugins loaded, in registration order. */
    public Set<String> pluginNames() {
        return plugins.keySet();
    }

    /** Runs task on the plugin thread, after the calls and tasks already waiting there. */
    public void execute(Runnable task) {
        handler.post(task);
    }

    /** A call from the page: the plugin's @PluginMethod runs on the plugin thread. */
    public void call(String pluginId, String methodName, String callbackId, JSObject options) {
        PluginCall call = new PluginCall(pluginId, methodName, callbackId, options, listener);
        Plugin plugin = plugins.get(pluginId);
        Method method = null;
        if (plugin != null) {
            try {
                method = plugin.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException ignored) {
                // Answered below.
            }
        }
        if (plugin == null) {
            call.reject("\"" + pluginId + "\" plugin is not implemented on android");
        } else if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject("\"" + pluginId + "\" plugin has no method \"" + methodName + "\"");
        } else {
            Method target = method;
            execute(() -> invoke(plugin, target, call));
        }
    }

    private void invoke(Plugin plugin, Method method, Object... arguments) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, arguments);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            PluginCall call = (PluginCall) arguments[0];
            if (call != null) call.reject(String.valueOf(cause.getMessage()),
                    cause instanceof Exception ? (Exception) cause : new RuntimeException(cause));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    void event(Plugin plugin, String eventName, JSObject data) {
        Listener current = listener;
        if (current != null) current.event(name(plugin), eventName, data);
    }

    boolean wasDenied(String permission) {
        return denied.contains(permission);
    }

    private synchronized int waitFor(Object... request) {
        int code = nextRequest++;
        waiting.put(code, request);
        return code;
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int code = waitFor(plugin, call, callbackName);
        // In this stub, permission requests go to the activity's requestPermissions with a
        // numbered request code and come back through BridgeActivity's onRequestPermissionsResult.
        // startForResult below works the same way through startActivityForResult. Capacitor 3 and
        // later instead launch both through activity result launchers that each plugin registers.
        activity.runOnUiThread(() -> activity.requestPermissions(permissions, code));
    }

    void startForResult(Plugin plugin, Intent intent, PluginCall call, String callbackName) {
        int code = waitFor(plugin, call, callbackName);
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, code));
    }

    /** Android answered a permission request: the plugin's @PermissionCallback runs. */
    boolean permissionsAnswered(int requestCode, String[] permissions, int[] results) {
        Object[] request = waiting.remove(requestCode);
        if (request == null) return false;
        for (int i = 0; i < permissions.length && i < results.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) denied.add(permissions[i]);
        }
        Plugin plugin = (Plugin) request[0];
        invoke(plugin, callback(plugin, (String) request[2], PermissionCallback.class, PluginCall.class),
                request[1]);
        return true;
    }

    /** A started activity answered: the plugin's @ActivityCallback runs with its result. */
    boolean activityAnswered(int requestCode, int resultCode, Intent data) {
        Object[] request = waiting.remove(requestCode);
        if (request == null) return false;
        Plugin plugin = (Plugin) request[0];
        invoke(plugin, callback(plugin, (String) request[2], ActivityCallback.class, PluginCall.class,
                ActivityResult.class), request[1], new ActivityResult(resultCode, data));
        return true;
    }

    private static Method callback(Plugin plugin, String name, Class<? extends Annotation> kind,
                                   Class<?>... parameters) {
        for (Class<?> type = plugin.getClass(); type != Plugin.class; type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod(name, parameters);
                if (method.isAnnotationPresent(kind)) return method;
            } catch (NoSuchMethodException ignored) {
                // Looked for in the superclass next.
            }
        }
        throw new IllegalStateException("No @" + kind.getSimpleName() + " " + name);
    }

    void onPause() {
        for (Plugin plugin : plugins.values()) plugin.handleOnPause();
    }

    void onResume() {
        for (Plugin plugin : plugins.values()) plugin.handleOnResume();
    }

    void onStop() {
        for (Plugin plugin : plugins.values()) plugin.handleOnStop();
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        thread.quitSafely();
    }
}
