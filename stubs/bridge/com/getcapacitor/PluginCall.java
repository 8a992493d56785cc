/* Stand-in for Capacitor's bridge (the real one runs plugins from a web page's JavaScript). */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

/** One call from the page: its options, and the way back to the sender. */
public class PluginCall {
    /** Receives what a call settles with. */
    public interface Answer {
        void resolve(PluginCall call, JSObject data);

        void reject(PluginCall call, String message, Exception error);
    }

    private final String pluginId;
    private final String methodName;
    private final String callbackId;
    private final JSObject data;
    private final Answer answer;

    public PluginCall(String pluginId, String methodName, String callbackId, JSObject data, Answer answer) {
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.callbackId = callbackId;
        this.data = data;
        this.answer = answer;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name) {
        return getInt(name, null);
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any JSON number is accepted and truncated here, so 2.7 gives 2, unlike Capacitor's
        // PluginCall, which returns defaultValue unless the stored value is already an Integer.
        return value instanceof Number ? (Integer) ((Number) value).intValue() : defaultValue;
    }

    public Float getFloat(String name, Float defaultValue) {
        Object value = data.opt(name);
        return value instanceof Number ? (Float) ((Number) value).floatValue() : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONArray)) return null;
        try {
            return new JSArray(value.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return null;
        try {
            return new JSObject(value.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    public void resolve() {
        answer.resolve(this, new JSObject());
    }

    public void resolve(JSObject result) {
        answer.resolve(this, result);
    }

    public void reject(String message) {
        answer.reject(this, message, null);
    }

    public void reject(String message, Exception error) {
        answer.reject(this, message, error);
    }
}
