/*
 * Runs the RoomMicroqGps plugin against a MicroQ test device on the local host, inside a
 * GatedActivity page. Fixes from the device become track points, which are read back through
 * status. The test then injects line noise and a void fix, stops, and builds a new activity to
 * check the saved track. After each test the device is closed and the test waits for
 * GatedActivity's lease to be freed.
 */
package com.oblanix.gen3r8;

import static com.oblanix.gen3r8.GatedActivity.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import console.Page;
import console.Phone;
import microq.MicroQ;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomMicroqGpsTest {
    private final Phone phone = new Phone();
    private Page page;
    private MicroQ device;

    @Before public void open() throws Exception {
        device = new MicroQ();
        page = new Page(Robolectric.buildActivity(GatedActivity.class).setup().get().getBridge(), phone, null);
    }

    @After public void close() throws Exception {
        device.close();
        GatedActivity.leaseFreed(phone);
    }

    private JSObject call(String method, JSObject options) {
        Page.Answer answer = page.call("RoomMicroqGps", method, options);
        // Every call here must resolve; a rejection fails with the method name and its message.
        assertTrue(method + ": " + answer.message(), answer.resolved());
        return answer.data();
    }

    private JSONArray points() {
        return call("status", null).optJSONArray("points");
    }

    /**
     * Polls through GatedActivity.until until the track holds more than the given count.
     */
    private boolean more(int than) {
        return GatedActivity.until(phone, () -> points().length() > than);
    }

    @Test public void fixesBecomeTrackPointsThatSurviveARestart() throws Exception {
        JSObject started = call("start", options("host", "127.0.0.1"));
        assertTrue(started.getBoolean("active"));
        assertTrue(more(0));
        JSONObject fix = points().getJSONObject(0);
        // Latitude arrives as degrees plus minutes over 60: 48 degrees and 7.038 minutes.
        assertEquals(48 + 7.038 / 60, fix.getDouble("latitude"), 1e-4);
        assertEquals(11 + 31.0 / 60, fix.getDouble("longitude"), 1e-6);
        assertEquals(String.valueOf(MicroQ.GPS_ID), fix.getString("channelId"));
        assertTrue(Math.abs(fix.getLong("timestampMs") - System.currentTimeMillis()) < 5000);
        assertTrue(fix.getString("timestamp").endsWith("Z"));

        // A sentence whose checksum fails is dropped; a void fix keeps its time but no position.
        device.lineNoise(true);
        int before = -1;
        // Packets sent before the noise may still be read; it counts once the track stands still.
        for (int i = 0; i < 20 && before != points().length(); i++) {
            before = points().length();
            Thread.sleep(200);
        }
        // A further pause then shows that the noisy sentences add no points.
        Thread.sleep(300);
        assertEquals(before, points().length());
        device.lineNoise(false);
        device.gpsFix(false);
        // Waits until the newest point has no latitude.
        assertTrue(GatedActivity.until(phone, () -> {
            JSONArray points = points();
            return points.optJSONObject(points.length() - 1).isNull("latitude");
        }));
        JSONArray points = points();
        JSONObject last = points.getJSONObject(points.length() - 1);
        assertTrue(last.isNull("longitude"));
        assertFalse(last.isNull("timestampMs"));

        JSObject stopped = call("stop", null);
        assertFalse(stopped.getBoolean("active"));
        assertEquals("MicroQ GPS track saved.", stopped.getString("status"));
        // A fresh activity and page read the saved track, so status must match the stopped
        // result's point count and message.
        page = new Page(Robolectric.buildActivity(GatedActivity.class).setup().get().getBridge(), phone, null);
        JSObject restarted = call("status", null);
        assertEquals(stopped.getJSONArray("points").length(), restarted.getJSONArray("points").length());
        assertEquals("MicroQ GPS track saved.", restarted.getString("status"));
    }
}
