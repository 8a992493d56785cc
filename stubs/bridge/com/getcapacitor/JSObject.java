/* Stand-in for Capacitor's bridge (the real one runs plugins from a web page's JavaScript). */
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object as the page sends and receives it; put never throws and chains. */
public class JSObject extends JSONObject {
    public JSObject() {}

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** Like the bridge's: null rather than an exception when the key is absent. */
    @Override public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    @Override public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
            // As the bridge's: a value JSON cannot hold is left out.
        }
        return this;
    }
}
