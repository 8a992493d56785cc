/*
 * Exposes the pro-recording flag to JS through status, and the static check used by
 * PhoneRecorderPlugin gives the same answer.
 */
package com.oblanix.gen3r8;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ProRecorderAccess")
public final class ProRecorderAccess extends Plugin {
    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", enabled());
        call.resolve(result);
    }

    /**
     * Always returns false, so status resolves enabled false and PhoneRecorderPlugin rejects PCB
     * sources.
     */
    static boolean enabled() {
        return false;
    }
}
