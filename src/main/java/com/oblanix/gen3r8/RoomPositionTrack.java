/*
 * Keeps one position track as a JSON array of location points and mirrors it to an atomically
 * replaced file named from the id, so the track survives process death. The constructor reloads
 * that file. begin clears and opens the track, add appends while it is open, and finish closes it;
 * each of them saves through save, which also closes the track if writing fails. snapshot hands
 * out a copy of the state, and point builds entries in the shape add stores.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.util.AtomicFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class RoomPositionTrack {
    /**
     * Once the array reaches this size, add closes the track through finish.
     */
    static final int LIMIT = 10_000;
    private final AtomicFile file;
    private JSArray points = new JSArray();
    private boolean active;
    private String status = "Ready.";

    RoomPositionTrack(Context context, String id) {
        file = new AtomicFile(new File(context.getFilesDir(), "room-gps-" + id + ".json"));
        try {
            var data = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
            points = new JSArray(data.getJSONArray("points").toString());
            // A saved track still marked active was cut off mid-recording; it is reported as
            // recovered, but the active field stays false, so add refuses points until begin
            // starts a new track.
            status = data.optBoolean("active") ? "Interrupted position track recovered." : data.optString("status", "Saved track.");
        } catch (FileNotFoundException ignored) {
        } catch (Exception e) {
            // Malformed JSON or a missing points array lands here, and the empty initial array is
            // kept.
            status = "The previous position track could not be read.";
        }
    }

    boolean active() { return active; }

    void begin(String value) {
        points = new JSArray();
        active = true;
        status = value;
        save();
    }

    boolean add(JSObject point) {
        if (!active) return false;
        points.put(point);
        status = points.length() + " location events recorded.";
        // Saves on the first point and then on every tenth (after points 1, 10, 20 and so on), so
        // a crash loses at most nine points; the point that reaches LIMIT is saved by finish
        // instead.
        if (points.length() >= LIMIT) finish("Position track reached the 10,000-event limit.");
        else if (points.length() == 1 || points.length() % 10 == 0) save();
        // Returns false once the limit or a failed write has closed the track, which tells the
        // caller to stop sending points.
        return active;
    }

    void finish(String value) {
        active = false;
        status = value;
        save();
    }

    private JSObject result() {
        var value = new JSObject();
        value.put("active", active);
        value.put("points", points);
        value.put("status", status);
        return value;
    }

    JSObject snapshot() {
        try {
            // Round-trips through a JSON string so the caller gets a separate copy and cannot
            // change points through it.
            return new JSObject(result().toString());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot encode the position track", e);
        }
    }

    private void save() {
        FileOutputStream stream = null;
        try {
            stream = file.startWrite();
            stream.write(result().toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (IOException e) {
            // Discards the partial write, so the previous file contents stay intact.
            if (stream != null) file.failWrite(stream);
            active = false;
            status = "Position writing stopped. Check available phone storage.";
        }
    }

    static JSObject point(Double latitude, Double longitude, Long timestamp, Double accuracy) {
        var point = new JSObject();
        // Missing values are stored as JSON null instead of being left out, so every point has the
        // same five keys.
        point.put("latitude", latitude == null ? JSONObject.NULL : latitude);
        point.put("longitude", longitude == null ? JSONObject.NULL : longitude);
        point.put("timestampMs", timestamp == null ? JSONObject.NULL : timestamp);
        point.put("timestamp", timestamp == null ? JSONObject.NULL : utc(timestamp));
        point.put("accuracyMeters", accuracy == null ? JSONObject.NULL : accuracy);
        return point;
    }

    private static String utc(long milliseconds) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; 0 ms
        // formats as 1970-01-01T00:00:00.000Z.
        var formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(milliseconds));
    }
}
