/*
 * Checks that Pro recording is switched off: the ProRecorderAccess plugin's status and its static
 * enabled() both report false, and a plugin behind that gate answers as not implemented on
 * android.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import console.Page;
import console.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProRecorderAccessTest {
    @Test public void statusSaysDisabledAndGatedPluginsAreUnknown() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge(), new Phone(), null);

        Page.Answer status = page.call("ProRecorderAccess", "status", null);
        assertFalse(status.data().getBoolean("enabled"));
        assertFalse(ProRecorderAccess.enabled());
        // The gated plugin answers with the bridge's not-implemented message instead of a status.
        Page.Answer gated = page.call("MicroQStreamCapture", "status", null);
        assertEquals("\"MicroQStreamCapture\" plugin is not implemented on android", gated.message());
    }
}
