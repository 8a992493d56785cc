/*
 * Rotates a live WAV capture into retained part files under the app's no-backup directory, and
 * lists and deletes those parts. rotate builds per-part JSON metadata from shared preferences and
 * the recorder engine, then rotateInto finalizes the open file's header, moves it to a uniquely
 * named file, writes the JSON sidecar, and reopens the working path with an empty header so
 * capture can continue. list and delete work on the same folder and pair each part with its
 * sidecar by appending ".json" to the part's name.
 */
package com.oblanix.gen3r8;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONObject;

final class RecordingParts {
    static File root(Context context) {
        return new File(context.getNoBackupFilesDir(), "recording-parts");
    }

    static RandomAccessFile rotate(
        Context context,
        RandomAccessFile output,
        File current,
        long frames,
        int rate,
        int channels,
        String component
    ) throws IOException {
        // metadata stays null if any step below throws, and rotation then goes ahead without a
        // sidecar instead of failing.
        String metadata = null;
        try {
            RecorderEngine engine = RecorderService.engine(context);
            JSONObject partMetadata = new JSONObject(
                context.getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE)
                    .getString("metadata", "{}")
            );
            partMetadata.put("partNumber", engine.partNumber);
            partMetadata.put("frameOffset", engine.completedFrames);
            partMetadata.put("frames", frames);
            partMetadata.put("sampleRate", rate);
            partMetadata.put("channels", channels);
            partMetadata.put("partComponent", component);
            partMetadata.put("processing", engine.snapshot().optString("processing"));
            partMetadata.put("integrityNote", "Retained source provenance is not proof of event authenticity");
            metadata = partMetadata.toString();
        } catch (Exception ignored) {}
        return rotateInto(root(context), output, current, frames, rate, channels, component, metadata);
    }

    static RandomAccessFile rotateInto(
        File root,
        RandomAccessFile output,
        File current,
        long frames,
        int rate,
        int channels,
        String component
    ) throws IOException {
        return rotateInto(root, output, current, frames, rate, channels, component, null);
    }

    static RandomAccessFile rotateInto(
        File root,
        RandomAccessFile output,
        File current,
        long frames,
        int rate,
        int channels,
        String component,
        String metadata
    ) throws IOException {
        output.seek(0L);
        // The data size assumes two bytes per sample, so 48,000 stereo frames give 48,000 × 2 × 2
        // = 192,000 bytes. Seeking to offset 0 overwrites the zero-size header that the previous
        // rotation wrote at the start of the file.
        output.write(PcmWav.header(frames * 2L * channels, rate, channels));
        // The finalized header is synced before the file is closed and renamed, so the retained
        // part is complete on disk.
        output.getFD().sync();
        output.close();
        if (!root.exists() && !root.mkdirs()) throw new IOException("Cannot retain recording parts");
        // Names take the form millis-component-uuid.wav; delete only accepts names whose component
        // is mono, stereo, left or right.
        File retained = new File(root, System.currentTimeMillis() + "-" + component + "-" + UUID.randomUUID() + ".wav");
        // The output is already closed at this point, so a failed rename leaves no open
        // replacement and capture cannot continue.
        if (!current.renameTo(retained)) throw new IOException("Cannot retain completed recording part; capture stopped");
        if (metadata != null) {
            try (FileOutputStream stream = new FileOutputStream(new File(root, retained.getName() + ".json"))) {
                stream.write(metadata.getBytes(StandardCharsets.UTF_8));
                stream.getFD().sync();
            }
        }
        // After the rename nothing exists at current, so this creates a new file. The pointer sits
        // after the zero-size header, and the caller's next writes append samples there.
        RandomAccessFile replacement = new RandomAccessFile(current, "rw");
        replacement.write(PcmWav.header(0L, rate, channels));
        return replacement;
    }

    static JSObject list(Context context) {
        JSObject response = new JSObject();
        JSArray parts = new JSArray();
        File[] files = root(context).listFiles();
        long bytes = 0;
        if (files != null) {
            // Sorts newest first by last-modified time.
            Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
            for (File file : files) {
                // Skips directories and the .json sidecars, so each entry is a WAV part.
                if (!file.isFile() || !file.getName().endsWith(".wav")) continue;
                JSObject part = new JSObject();
                part.put("id", file.getName());
                part.put("path", "file://" + file.getAbsolutePath());
                part.put("bytes", file.length());
                part.put("modified", file.lastModified());
                File metadata = new File(root(context), file.getName() + ".json");
                if (metadata.isFile()) {
                    // An unreadable or malformed sidecar only drops the metadata field; the part
                    // is still listed.
                    try { part.put("metadata", new JSONObject(CaptureJournal.read(metadata))); }
                    catch (Exception ignored) {}
                }
                parts.put(part);
                // The total counts WAV sizes only, not sidecars.
                bytes += file.length();
            }
        }
        response.put("parts", parts);
        response.put("bytes", bytes);
        return response;
    }

    static void delete(Context context, String name) throws IOException {
        File base = root(context);
        File part = new File(base, name);
        File metadata = new File(base, name + ".json");
        // The strict name pattern and the canonical-parent check both keep deletion inside root.
        // The call is accepted if either the part or its sidecar exists, so an orphaned sidecar
        // can still be removed.
        if (
            !name.matches("[0-9]+-(mono|stereo|left|right)-[0-9a-f-]{36}\\.wav") ||
            !part.getCanonicalFile().getParentFile().equals(base.getCanonicalFile()) ||
            (!part.isFile() && !metadata.isFile())
        ) throw new IOException("Unknown recording part");
        // Metadata is removed before the recording itself.
        if (metadata.exists() && !metadata.delete()) throw new IOException("Cannot remove part metadata; recording kept");
        // A part that is already gone is not an error once its sidecar has been handled.
        if (part.exists() && !part.delete()) throw new IOException("Cannot delete selected recording part");
    }
}
