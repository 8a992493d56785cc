/*
 * Bridges the web layer to SleepAudioService. start decodes a base64 WAV soundscape and an
 * optional second recording into uniquely named files in the no-backup directory, then starts the
 * service in the foreground with their paths, and the service deletes them when it releases
 * playback. configure and stop send intents to the service. status reads the playing and reason
 * fields that the service publishes statically.
 */
package com.oblanix.gen3r8;

import android.content.Intent;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

@CapacitorPlugin(name = "SleepAudio")
public final class SleepAudioPlugin extends Plugin {
    @PluginMethod
    public void start(PluginCall call) {
        var data = call.getString("data", "");
        // The limit counts base64 characters, not decoded bytes.
        if (data.length() > 24 * 1024 * 1024) { call.reject("Soundscape exceeds safe playback size"); return; }
        // The payload is taken out of the call's own data once read, and only the local copy
        // travels to the background task.
        call.getData().remove("data");
        var localData = call.getString("localData", "");
        boolean localLoop = call.getBoolean("localLoop", false);
        float localVolume = call.getFloat("localVolume", 0f);
        if (localData.length() > 90 * 1024 * 1024) { call.reject("Local recording exceeds 64 MiB"); return; }
        call.getData().remove("localData");
        // Decoding and file writes run on the bridge's background executor; starting the service
        // then hops to the UI thread.
        getBridge().execute(() -> { try {
            var wav = Base64.decode(data, Base64.DEFAULT);
            // Requires at least a 44-byte header that starts with the RIFF marker and has the W of
            // WAVE at offset 8.
            if (wav.length < 44 || wav[0] != 'R' || wav[1] != 'I' || wav[8] != 'W') throw new IOException("Choose PCM WAV");
            var dir = new File(getContext().getNoBackupFilesDir(), "sleep-audio");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("Cannot retain soundscape");
            var file = new File(dir, UUID.randomUUID() + ".wav");
            try (var output = new FileOutputStream(file)) { output.write(wav); }
            File local = null;
            if (!localData.isEmpty()) {
                local = new File(dir, UUID.randomUUID() + ".audio");
                // If the second file cannot be written, both files are removed before the error
                // reaches the outer rejection.
                try (var output = new FileOutputStream(local)) { output.write(Base64.decode(localData, Base64.DEFAULT)); }
                catch (Exception e) { file.delete(); local.delete(); throw e; }
            }
            var path = file.getAbsolutePath();
            var localPath = local == null ? null : local.getAbsolutePath();
            getActivity().runOnUiThread(() -> { try {
                var intent = new Intent(getContext(), SleepAudioService.class).setAction("play")
                        .putExtra("path", path).putExtra("volume", call.getFloat("volume", .35f))
                        .putExtra("localPath", localPath).putExtra("localLoop", localLoop).putExtra("localVolume", localVolume);
                // If the service cannot start, nothing else will delete the files, so they are
                // deleted here.
                ContextCompat.startForegroundService(getContext(), intent);
                call.resolve();
            } catch (Exception e) { file.delete(); if (localPath != null) new File(localPath).delete(); call.reject("Cannot start background playback", e); } });
        } catch (Exception e) { call.reject("Cannot prepare background soundscape", e); } });
    }

    @PluginMethod public void stop(PluginCall call) { getContext().stopService(new Intent(getContext(), SleepAudioService.class)); call.resolve(); }
    @PluginMethod public void configure(PluginCall call) {
        // resetTimer is true only when minutes was sent, so a volume-only call leaves the sleep
        // timer as it is, while minutes 0 clears it.
        var intent = new Intent(getContext(), SleepAudioService.class).setAction("configure")
                .putExtra("resetTimer", call.getData().has("minutes"))
                .putExtra("minutes", call.getInt("minutes", 0))
                .putExtra("volume", call.getFloat("volume", .35f));
        getContext().startService(intent); call.resolve();
    }
    @PluginMethod public void status(PluginCall call) {
        // The service writes these fields, and they are read here with no further locking.
        var result = new JSObject(); result.put("playing", SleepAudioService.playing);
        result.put("reason", SleepAudioService.reason); call.resolve(result);
    }
}
