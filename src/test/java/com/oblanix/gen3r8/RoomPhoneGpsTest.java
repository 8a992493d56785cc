/*
 * Tests the RoomPhoneGps plugin on a GatedActivity, with the Robolectric location shadow feeding
 * GPS fixes. Start asks for precise location, and fixes are filtered by time, mock flag and range
 * before they become track points. Turning location off, denying permission, pausing the activity
 * and stopping each end tracking with their own status text.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import console.Page;
import console.Phone;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class RoomPhoneGpsTest {
    private final Phone phone = new Phone();
    private ActivityController<GatedActivity> controller;
    private ShadowLocationManager locations;
    private Page page;
    /**
     * One second in nanoseconds, the unit of a fix's elapsed realtime.
     */
    private static final long SECOND = 1_000_000_000L;
    /**
     * Counts the fixes sent so far, so each one gets a wall time one second after the last.
     */
    private int fixes;

    @Before public void open() {
        controller = Robolectric.buildActivity(GatedActivity.class).setup();
        page = new Page(controller.get().getBridge(), phone, null);
        locations = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private Page.Answer call(String method) {
        return page.call("RoomPhoneGps", method, null);
    }

    /** Fixes go a second apart: the location shadow holds back those closer than the 1 s asked for. */
    private void fix(double latitude, long elapsedNanos, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(11.5);
        location.setAccuracy(4);
        // Fix n carries 1,700,000,000,000 + 1000·n ms, so the fifth fix, n = 4, lies 4000 ms past
        // the base.
        location.setTime(1_700_000_000_000L + 1000L * fixes++);
        location.setElapsedRealtimeNanos(elapsedNanos);
        location.setMock(mock);
        locations.simulateLocation(location);
        // Settling after each fix lets the listener run before the next fix arrives.
        phone.settle();
    }

    @Test public void startAsksPreciseLocationAndRecordsFixesUntilLocationIsOff() throws Exception {
        String start = page.send("RoomPhoneGps", "start", null);
        phone.answerPermissions(controller.get(), true);
        JSObject started = page.await(start, 5000).data();
        assertTrue(started.getBoolean("active"));
        assertEquals("Waiting for a phone GPS fix.", started.getString("status"));

        // A fix taken before the start, a mock fix and one out of range are left out.
        long now = SystemClock.elapsedRealtimeNanos();
        // One nanosecond before start, so this fix predates the session and is dropped.
        fix(48.1, now - 1, false);
        fix(48.2, now + SECOND, false);
        // The mock fix is dropped, and latitude 95, beyond 90, is dropped next.
        fix(48.3, now + 2 * SECOND, true);
        fix(95, now + 3 * SECOND, false);
        fix(48.5, now + 4 * SECOND, false);
        JSObject status = call("status").data();
        JSONArray points = status.getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals(48.2, points.getJSONObject(0).getDouble("latitude"), 0);
        assertEquals(48.5, points.getJSONObject(1).getDouble("latitude"), 0);
        assertEquals(4.0, points.getJSONObject(1).getDouble("accuracyMeters"), 0);
        // Base 1,700,000,000 s plus 4 s from fix number 4.
        assertEquals("2023-11-14T22:13:24.000Z", points.getJSONObject(1).getString("timestamp"));

        // Turning the provider off ends the session and saves the track.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.settle();
        status = call("status").data();
        assertFalse(status.getBoolean("active"));
        assertEquals("Phone location was turned off. Track saved.", status.getString("status"));
    }

    @Test public void deniedPausedStoppedAndStatus() throws Exception {
        String start = page.send("RoomPhoneGps", "start", null);
        phone.answerPermissions(controller.get(), false);
        assertEquals("Phone GPS needs precise location permission.", page.await(start, 5000).message());

        // Granting outside the prompt lets the later starts resolve directly.
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(call("start").data().getBoolean("active"));
        controller.pause();
        phone.settle();
        JSObject paused = call("status").data();
        assertFalse(paused.getBoolean("active"));
        assertEquals("Phone GPS stopped when the app left the foreground. Track saved.", paused.getString("status"));
        // While the activity is paused, start is refused instead of asking.
        assertEquals("Open the app to start phone GPS.", call("start").message());

        // Resuming lets start succeed again.
        controller.resume();
        assertTrue(call("start").data().getBoolean("active"));
        JSObject stopped = call("stop").data();
        assertFalse(stopped.getBoolean("active"));
        assertEquals("Phone GPS track saved.", stopped.getString("status"));
    }
}
