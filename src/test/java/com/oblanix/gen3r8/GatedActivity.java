package com.oblanix.gen3r8;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import console.Phone;

import java.util.function.BooleanSupplier;

/** Test-only: the gated plugins constructed behind the pro gate, which stays closed. */
public class GatedActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(MicroQStreamCapturePlugin.class);
        registerPlugin(RoomMicroqGpsPlugin.class);
        registerPlugin(RoomPhoneGpsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    static JSObject options(Object... keysAndValues) {
        JSObject options = new JSObject();
        for (int i = 0; i < keysAndValues.length; i += 2) options.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return options;
    }

    /** Lets the phone run until condition holds (5 s at most). */
    static boolean until(Phone phone, BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; phone.pause()) {
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** Waits until no capture or GPS reader holds the stream lease, so the next test starts clean. */
    static void leaseFreed(Phone phone) {
        assertTrue("stream lease still held", until(phone, () -> RoomStreamLease.acquire("test")));
        RoomStreamLease.release("test");
    }
}
