/*
 * Starts and stops SlmCaptureService from the web layer and reads back what it records. start
 * obtains microphone permission. begin refuses while the activity is paused or while another
 * capture or the recorder engine is running, then starts the service and polls its static fields
 * until it reports a chain or an error. While capture runs, read pages 16-bit samples out of the
 * retained WAV file by frame offset, and pause and stop act through the same static fields and
 * instance. retained and deleteRetained list and remove capture files in the no-backup directory
 * whose names match one pattern.
 */
package com.oblanix.gen3r8;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.RandomAccessFile;

@CapacitorPlugin(
        name = "SlmCapture",
        permissions = @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO)
)
public final class SlmCapturePlugin extends Plugin {
    /**
     * Follows the host activity's pause and resume, so begin can refuse while the app is in the
     * background.
     */
    private boolean foreground = true;
    @Override protected void handleOnPause() { foreground = false; }
    @Override protected void handleOnResume() { foreground = true; }

    @PluginMethod public void start(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The result comes back through granted, which checks the permission again.
            requestPermissionForAlias("microphone", call, "granted");
            return;
        }
        begin(call);
    }

    @PermissionCallback private void granted(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) begin(call);
        else call.reject("Microphone permission denied");
    }

    private void begin(PluginCall call) {
        if (!foreground) { call.reject("Return to SLM before recording"); return; }
        if (SlmCaptureService.active != null || RecorderService.engine(getContext()).running.get()) {
            call.reject("Another recording is active");
            return;
        }
        var device = 0;
        // A missing or non-numeric deviceId falls back to 0.
        try { device = Integer.parseInt(call.getString("deviceId", "0")); } catch (Exception ignored) {}
        // Both fields are cleared before the service starts, so the polling below sees only this
        // start's result.
        SlmCaptureService.chain = null;
        SlmCaptureService.error = "";
        ContextCompat.startForegroundService(getContext(),
                new Intent(getContext(), SlmCaptureService.class).putExtra("device", device));
        getBridge().execute(() -> {
            // Polls every 20 ms for up to 8 seconds on the bridge thread, which leaves the UI
            // thread free.
            var deadline = SystemClock.elapsedRealtime() + 8000;
            while (SlmCaptureService.chain == null
                    && SlmCaptureService.error.isEmpty()
                    && SystemClock.elapsedRealtime() < deadline)
                SystemClock.sleep(20);
            if (SlmCaptureService.chain != null) call.resolve(SlmCaptureService.chain);
            else {
                // A service that started but never reported is stopped, so it does not keep
                // capturing after the rejection.
                if (SlmCaptureService.active != null) SlmCaptureService.active.stopCapture();
                call.reject(SlmCaptureService.error.isEmpty() ? "Microphone start timed out" : SlmCaptureService.error);
            }
        });
    }

    @PluginMethod public void pause(PluginCall call) {
        // Defaults to true, so a call without paused pauses capture.
        SlmCaptureService.paused = call.getBoolean("paused", true);
        call.resolve();
    }

    @PluginMethod public void stop(PluginCall call) {
        // awaitStop blocks, so it runs on the bridge thread and not on the UI thread.
        getBridge().execute(() -> {
            try {
                var running = SlmCaptureService.active;
                if (running != null) running.awaitStop();
                call.resolve();
            } catch (Exception e) {
                call.reject(e.getMessage());
            }
        });
    }

    @PluginMethod public void inputs(PluginCall call) {
        var list = new JSArray();
        var manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Ids are sent as strings, and begin parses them back into the integer device id.
        for (var device : manager.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            var item = new JSObject();
            item.put("id", String.valueOf(device.getId()));
            item.put("label", device.getProductName().toString());
            list.put(item);
        }
        var result = new JSObject();
        result.put("inputs", list);
        call.resolve(result);
    }

    @PluginMethod public void read(PluginCall call) {
        getBridge().execute(() -> {
            try {
                // For example, with 20,000 frames and offset 16,384, count is 3,616 samples, read
                // as 7,232 bytes starting at byte 44 + 32,768 = 32,812.
                var offset = Math.max(0, call.getData().optLong("offset", 0));
                // At most 16,384 samples per call; an offset at or past frames gives 0 and an
                // empty data string.
                var count = (int) Math.min(16_384, Math.max(0, SlmCaptureService.frames - offset));
                var pcm = new byte[count * 2];
                if (count > 0) {
                    try (var input = new RandomAccessFile(SlmCaptureService.retained, "r")) {
                        // 44-byte WAV header, 16-bit mono samples.
                        input.seek(44 + offset * 2);
                        input.readFully(pcm);
                    }
                }
                var result = new JSObject();
                result.put("offset", offset);
                result.put("data", Base64.encodeToString(pcm, Base64.NO_WRAP));
                // The current frame count lets the caller choose the next offset and tell whether
                // more data is waiting.
                result.put("frames", SlmCaptureService.frames);
                result.put("recording", SlmCaptureService.recording);
                result.put("error", SlmCaptureService.error);
                result.put("path", SlmCaptureService.retained == null ? "" : SlmCaptureService.retained.getAbsolutePath());
                call.resolve(result);
            } catch (Exception e) {
                call.reject("Cannot read retained SLM sound", e);
            }
        });
    }

    @PluginMethod public void retained(PluginCall call) {
        var files = new JSArray();
        var known = getContext().getNoBackupFilesDir()
                .listFiles((ignored, name) -> name.matches("slm-native-[0-9]+\\.wav"));
        // Files of 44 bytes or less hold no samples beyond the header and are left out.
        if (known != null) for (var file : known) if (file.length() > 44) {
            var item = new JSObject();
            item.put("name", file.getName());
            item.put("path", file.getAbsolutePath());
            item.put("bytes", file.length());
            files.put(item);
        }
        var result = new JSObject();
        result.put("files", files);
        call.resolve(result);
    }

    @PluginMethod public void deleteRetained(PluginCall call) {
        var name = call.getString("name", "");
        // The pattern allows only these plain file names, with no path separators, and deletion is
        // refused while recording; both cases give the same message.
        if (!name.matches("slm-native-[0-9]+\\.wav") || SlmCaptureService.recording) {
            call.reject("Stop recording before deleting retained native sound");
            return;
        }
        var file = new File(getContext().getNoBackupFilesDir(), name);
        // A file that no longer exists counts as deleted.
        if (file.exists() && !file.delete()) { call.reject("Cannot delete retained native sound"); return; }
        call.resolve();
    }
}
