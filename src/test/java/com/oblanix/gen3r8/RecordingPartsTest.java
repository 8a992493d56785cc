/*
 * Rotates a mono and a stereo take into retained parts with RecordingParts.rotate, then lists and
 * deletes those parts through the PhoneRecorder page calls. The process-wide engine is cleared
 * before and after, as in PhoneRecorderTest.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.getcapacitor.JSObject;

import console.Page;
import console.Phone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordingPartsTest {
    @Before @After public void fresh() {
        PhoneRecorderTest.freshEngine();
    }

    @Test public void rotatedPartsAreListedAndDeletedThroughThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(activity.getBridge(), new Phone(), null);
        Context context = activity.getApplicationContext();
        File mono = new File(context.getNoBackupFilesDir(), "recor-current.wav");
        File stereo = new File(context.getNoBackupFilesDir(), "recor-stereo.wav");
        RandomAccessFile output = new RandomAccessFile(mono, "rw");
        // A header for an empty take at 12 kHz, followed by three 16-bit samples.
        output.write(PcmWav.header(0, 12000));
        output.write(new byte[] {1, 0, 2, 0, 3, 0});

        // A full part rotates: the part is retained with its metadata and the take reopens, writable.
        RandomAccessFile next = RecordingParts.rotate(context, output, mono, 3, 12000, 1, "mono");
        next.write(new byte[] {4, 0});
        next.close();
        // 44 header bytes plus the one sample written after rotation, so the reopened take starts
        // empty rather than holding the three rotated samples.
        assertEquals(46, mono.length());
        // A stereo take with no frames rotates too and is kept as a part of its own.
        RecordingParts.rotate(context, new RandomAccessFile(stereo, "rw"), stereo, 0, 48000, 2, "stereo").close();

        JSONArray parts = page.call("PhoneRecorder", "listRecordingParts", null).data().getJSONArray("parts");
        assertEquals(2, parts.length());
        for (int i = 0; i < 2; i++) {
            String id = parts.getJSONObject(i).getString("id");
            // Each id is a number, the take kind and a 36-character hex-and-dash name, ending in
            // .wav.
            assertTrue(id, id.matches("[0-9]+-(mono|stereo)-[0-9a-f-]{36}\\.wav"));
            File retained = new File(RecordingParts.root(context), id);
            if (id.contains("-mono-")) {
                assertEquals(3, parts.getJSONObject(i).getJSONObject("metadata").getInt("frames"));
                // The retained part's bytes inspect to 12000, the rate passed to rotate.
                assertEquals(12000, PcmWav.inspect(Files.readAllBytes(retained.toPath())));
                // A path escape, the metadata sidecar's name and an unknown id are all refused.
                for (String bad : new String[] {"../recor-current.wav", id + ".json", "1-mono-x.wav"}) {
                    assertEquals("Unknown recording part", page.call("PhoneRecorder", "deleteRecordingPart",
                            new JSObject().put("id", bad)).message());
                }
            }
            assertTrue(page.call("PhoneRecorder", "deleteRecordingPart", new JSObject().put("id", id)).resolved());
            assertFalse(retained.exists());
            // Deleting a part also removes the .json metadata beside it.
            assertFalse(new File(RecordingParts.root(context), id + ".json").exists());
        }
        assertEquals(0, page.call("PhoneRecorder", "listRecordingParts", null).data().getJSONArray("parts").length());
    }
}
