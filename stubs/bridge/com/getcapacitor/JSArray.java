/* Stand-in for Capacitor's bridge (the real one runs plugins from a web page's JavaScript). */
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array as the page sends and receives it. */
public class JSArray extends JSONArray {
    public JSArray() {}

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
