/*
 * Exercises the MicroQExport plugin through Page calls on a Gated activity, using small synthetic
 * recordings built by the test. header and original write a two-channel signed 24-bit recording
 * with known raw values, store it as a retained original and return its local id. export then
 * queues a job, and follow polls getExport until that job completes. The tests read the produced
 * WAV, CSV and JSON files back and compare them with values derived from raw and value. They also
 * check listing, auditing, sharing through the file provider and publishing to Downloads/MEQ,
 * together with the refusal messages for bad identifiers, altered files and headers the export
 * cannot honour.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import console.DownloadsProvider;
import console.Page;
import console.Phone;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MicroQExportTest {
    /**
     * 16 frames per channel, split over two 8-frame segments, each stored as scans of 4-value
     * blocks.
     */
    private static final int FRAMES = 16, BLOCK = 4;
    private MicroQFilesTest.Gated activity;
    private Page page;
    private File meq;

    @Before public void open() {
        // Built fresh for each test; retained originals and exports are stored under this
        // activity's files directory.
        activity = Robolectric.buildActivity(MicroQFilesTest.Gated.class).setup().get();
        page = new Page(activity.getBridge(), new Phone(), null);
        // Registers console.DownloadsProvider under the MediaStore authority, so MediaStore
        // requests in these tests are served by it.
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        // The public folder that publish copies into; one test replaces it with a plain file.
        meq = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MEQ");
    }

    /** Signed 24-bit raw values: channel 1 climbs through zero, channel 2 falls from the top of the range. */
    private static int raw(int channel, int frame) {
        // Channel 1 runs from (0-8)*1000 = -8000 up to 7000. Channel 2 starts at 8388607, the
        // largest signed 24-bit value, and falls by 1000000 per frame to -6611393 at frame 15,
        // still within range.
        return channel == 0 ? (frame - 8) * 1000 : 8_388_607 - frame * 1_000_000;
    }

    private static double value(int channel, int frame) {
        // Applies each channel's Scale and Offset from header. Frame 0 gives -8000*0.001+0.5 =
        // -7.5 on channel 1 and 8388607*1e-6 = 8.388607 on channel 2.
        return channel == 0 ? raw(0, frame) * 0.001 + 0.5 : raw(1, frame) * 1e-6;
    }

    /** theader.json of one analog group (two signed24 channels, 1000 Hz, two segments of 8 frames). */
    private static JSONObject header() throws Exception {
        JSONArray channels = new JSONArray();
        for (int c = 0; c < 2; c++) {
            // Minimum and Maximum come from the first and last frames because channel 1 rises and
            // channel 2 falls; a later test alters one of them to provoke a statistics mismatch.
            channels.put(new JSONObject().put("ChannelId", c + 1).put("RawValuesType", 2).put("ScalingType", 0)
                    .put("UserDefinedName", c == 0 ? "Left" : "Right").put("Unit", c == 0 ? "" : "mV")
                    .put("Scale", c == 0 ? 0.001 : 1e-6).put("Offset", c == 0 ? 0.5 : 0)
                    .put("Minimum", c == 0 ? value(0, 0) : value(1, FRAMES - 1))
                    .put("Maximum", c == 0 ? value(0, FRAMES - 1) : value(1, 0)));
        }
        JSONArray segments = new JSONArray();
        for (int s = 0; s < 2; s++) {
            // Segment 0 starts at -0.004 s and segment 1 at 0.004 s. At 1000 Hz, 8 frames last
            // 0.008 s, so the two segments meet without a gap.
            segments.put(new JSONObject().put("File", "data/seg" + s + ".dat").put("ReferencedFile", false)
                    .put("IniOffset", 0).put("NumberOfValues", FRAMES / 2).put("t0", -0.004 + s * 0.008));
        }
        // A scan holds one 4-value block per channel at 3 bytes per value, 24 bytes in all;
        // channel 1's block sits at offset 0 and channel 2's at offset 12.
        JSONObject data = new JSONObject().put("NumChannels", 2).put("ClockRate", 1000).put("Channels", channels)
                .put("SegmentLayout", new JSONObject().put("ValuePerBlock", BLOCK).put("ScanSize", 2 * BLOCK * 3)
                        .put("BlockOffsets", new JSONArray().put(new JSONObject().put("BlockOffset", 0))
                                .put(new JSONObject().put("BlockOffset", BLOCK * 3))))
                .put("Segments", segments);
        return new JSONObject().put("Name", "Bridge test").put("StartTime", "2024-05-01T12:00:00").put("ByteOrder", 0)
                .put("ChannelGroups", new JSONArray().put(new JSONObject().put("Type", 0)
                        .put("DataGroups", new JSONArray().put(data))));
    }

    /** A verified original of that header and its segment files; returns its local id. */
    private String original(JSONObject header) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("theader.json", header.toString().getBytes(StandardCharsets.UTF_8));
        for (int s = 0; s < 2; s++) {
            // 8 frames × 2 channels × 3 bytes = 48 bytes per segment.
            ByteBuffer segment = ByteBuffer.allocate(FRAMES / 2 * 2 * 3);
            // Two scans per segment. The frame index s*8 + scan*4 + k continues across segments,
            // so segment 1 holds frames 8 to 15.
            for (int scan = 0; scan < FRAMES / 2 / BLOCK; scan++) {
                for (int c = 0; c < 2; c++) {
                    for (int k = 0; k < BLOCK; k++) {
                        int v = raw(c, s * FRAMES / 2 + scan * BLOCK + k);
                        // Each value is written low byte first as three bytes, and the top byte
                        // keeps the sign: -8000 becomes C0 E0 FF.
                        segment.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
                    }
                }
            }
            files.put("data/seg" + s + ".dat", segment.array());
        }
        String id = UUID.randomUUID().toString();
        // Stores the files as a retained original under microq-downloads/id/original in the app's
        // files directory, the path the hash test later overwrites.
        MicroQFilesTest.original(activity, id, files);
        return id;
    }

    /** Starts an export and follows it with getExport until it is complete. */
    private JSObject export(String localId, String... formats) throws Exception {
        // The call only queues the job, so its first answer must report phase queued.
        Page.Answer queued = page.call("MicroQExport", "export", new JSObject().put("localId", localId).put("formats", new JSONArray(List.of(formats))));
        assertEquals("queued", queued.data().getString("phase"));
        return follow(queued.data());
    }

    private JSObject follow(JSObject job) throws Exception {
        JSObject id = new JSObject().put("jobId", job.getString("jobId"));
        // Polls every 20 ms for up to 10 s and returns the last answer even if the job never
        // completed, so callers assert the phase themselves.
        for (long end = System.currentTimeMillis() + 10_000; !job.getBoolean("complete") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            job = page.call("MicroQExport", "getExport", id).data();
        }
        return job;
    }

    private File folder(JSObject job) {
        // The job reports the absolute path of its private export folder.
        return new File(job.getString("destination"));
    }

    @Test public void exportWritesFloatWavsCsvSidecarsAndDataset() throws Exception {
        String id = original(header());
        // Mixed-case and repeated format names are accepted.
        JSObject job = export(id, "WAV", "csv", "wav");
        assertEquals("complete", job.getString("phase"));
        // Both segments are joined, so all 16 frames per channel are written.
        assertEquals(FRAMES, job.getInt("samplesWritten"));
        assertEquals(FRAMES, job.getInt("totalSamplesPerChannel"));
        JSONArray files = job.getJSONArray("files");
        assertEquals(7, files.length());
        File dir = folder(job);
        String stamp = "20240501120000_" + job.getString("exportId");

        for (int c = 0; c < 2; c++) {
            // The recording name appears as Bridge_test, followed by the channel number, the
            // channel's user-defined name, and the start stamp with the export id.
            ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "Bridge_test_CH" + (c + 1) + (c == 0 ? "_Left_" : "_Right_") + stamp + ".wav").toPath()))
                    .order(ByteOrder.LITTLE_ENDIAN);
            // A 56-byte header followed by one 8-byte double per frame.
            assertEquals(56 + FRAMES * 8, wav.capacity());
            // WAV format tag 3 (IEEE float), one channel, 1000 Hz and 64 bits per sample, with the
            // frame count at offset 44.
            assertEquals(3, wav.getShort(20));
            assertEquals(1, wav.getShort(22));
            assertEquals(1000, wav.getInt(24));
            assertEquals(64, wav.getShort(34));
            assertEquals(FRAMES, wav.getInt(44));
            // Samples hold the scaled values rather than raw integers, e.g. -7.5 and 8.388607 at
            // frame 0.
            for (int f = 0; f < FRAMES; f++) assertEquals(value(c, f), wav.getDouble(56 + f * 8), 1e-12);
        }
        List<String> csv = Files.readAllLines(new File(dir, "Bridge_test_" + stamp + ".csv").toPath());
        assertEquals(FRAMES + 1, csv.size());
        // The header row gives the time column, then each channel's name, number and unit; channel
        // 1's empty Unit is reported as V.
        assertEquals("time_s,\"Left · CH 1 [V]\",\"Right · CH 2 [mV]\"", csv.get(0));
        assertEquals("-0.004," + value(0, 0) + "," + value(1, 0), csv.get(1));
        // The last row is frame 7 of segment 1, at 0.004 + 7/1000 = 0.011 s.
        assertEquals((0.004 + 7 / 1000.0) + "," + value(0, 15) + "," + value(1, 15), csv.get(FRAMES));

        JSONObject sidecar = new JSONObject(Files.readString(new File(dir, "Bridge_test_CH2_Right_" + stamp + ".wav.metadata.json").toPath()));
        assertEquals(2, sidecar.getInt("channelId"));
        assertEquals("mV", sidecar.getJSONArray("channels").getJSONObject(0).getString("unit"));
        JSONObject dataset = new JSONObject(Files.readString(new File(dir, "recording.dataset.json").toPath()));
        assertEquals(FRAMES, dataset.getInt("frameCount"));
        assertEquals(-0.004, dataset.getDouble("timeOrigin"), 0);
        assertEquals("V", dataset.getJSONArray("channels").getJSONObject(0).getString("unit"));
        JSONObject manifest = new JSONObject(Files.readString(new File(dir, "export-manifest.json").toPath()));
        // The manifest lists the same files, in the same order, as the job answer.
        assertEquals(files.toString(), manifest.getJSONArray("files").toString());
        assertEquals(id, manifest.getJSONObject("source_manifest").getString("localId"));
        // The folder holds one entry beyond the seven listed files.
        assertEquals(8, dir.list().length);
        assertTrue(job.getBoolean("published"));
        // publicFolder is relative to the directory two levels above Downloads/MEQ, and the public
        // copy holds the seven files.
        assertEquals(7, new File(meq.getParentFile().getParentFile(), job.getString("publicFolder")).list().length);
    }

    /**
     * Runs an export that is expected to fail and returns its message; a failed job lists no
     * files.
     */
    private String error(String localId, String... formats) throws Exception {
        JSObject job = export(localId, formats);
        assertEquals("error", job.getString("phase"));
        assertEquals(0, job.getJSONArray("files").length());
        return job.getString("error");
    }

    @Test public void exportRefusesUnverifiedOriginalsUnknownFormatsGapsAndWrongStatistics() throws Exception {
        JSObject bad = new JSObject().put("localId", UUID.randomUUID().toString());
        // Without formats, the call is refused before any job is queued. The same options object
        // is then edited so that each later bad value is checked in turn.
        assertEquals("Choose WAV or CSV", page.call("MicroQExport", "export", bad).message());
        assertEquals("Only WAV and CSV conversion is supported", page.call("MicroQExport", "export", bad.put("formats", new JSONArray(List.of("wav", "flac")))).message());
        assertEquals("Invalid retained-original identifier", page.call("MicroQExport", "export", bad.put("localId", "../x")).message());
        assertEquals("Export job was not found in this app session", page.call("MicroQExport", "getExport", new JSObject().put("jobId", "x")).message());

        String changed = original(header());
        // Overwrites segment 1 with zeros of the same 48-byte length, so only a content check can
        // notice the change.
        Files.write(new File(activity.getFilesDir(), "microq-downloads/" + changed + "/original/data/seg1.dat").toPath(), new byte[FRAMES / 2 * 6]);
        assertEquals("Original hash verification failed", error(changed, "csv"));

        JSONObject gap = header();
        gap.getJSONArray("ChannelGroups").getJSONObject(0).getJSONArray("DataGroups").getJSONObject(0)
                .getJSONArray("Segments").getJSONObject(1).put("t0", 0.010);
        String gapped = original(gap);
        // Asking for WAV fails the whole job when there is a gap, while CSV alone still completes.
        assertEquals("WAV cannot represent a time gap without resampling; retain original or export CSV only", error(gapped, "wav", "csv"));
        assertEquals("complete", export(gapped, "csv").getString("phase"));

        JSONObject wrong = header();
        wrong.getJSONArray("ChannelGroups").getJSONObject(0).getJSONArray("DataGroups").getJSONObject(0)
                .getJSONArray("Channels").getJSONObject(1).put("Maximum", 9.0);
        assertEquals("Decoded statistics do not match original header: channel 2", error(original(wrong), "csv"));
    }

    @Test public void listExportsAndTheAuditTakeOnlyCompleteExports() throws Exception {
        String id = original(header());
        File wavs = folder(export(id, "wav")), csv = folder(export(id, "csv"));
        // A folder without export files beside the two real exports is not listed.
        new File(wavs.getParentFile(), "unfinished").mkdir();
        JSONArray exports = page.call("MicroQExport", "listExports", new JSObject().put("localId", id)).data().getJSONArray("exports");
        assertEquals(2, exports.length());
        assertTrue(exports.getJSONObject(0).getBoolean("complete"));
        assertEquals("Readable saved sets=1, channel WAVs=2", MicroQExportPlugin.auditLocalLibrary(activity));

        // Cutting the CSV down to one byte makes that export fail its file check: it drops out of
        // the listing and the audit reports a failure.
        Files.write(new File(csv, csv.list((d, n) -> n.endsWith(".csv"))[0]).toPath(), new byte[1]);
        exports = page.call("MicroQExport", "listExports", new JSObject().put("localId", id)).data().getJSONArray("exports");
        assertEquals(1, exports.length());
        assertEquals(wavs.getName(), exports.getJSONObject(0).getString("exportId"));
        assertEquals("Library check failed: Saved library file missing or changed", MicroQExportPlugin.auditLocalLibrary(activity));
        // An identifier containing a dot is refused.
        assertEquals("Invalid local recording identifier", page.call("MicroQExport", "listExports", new JSObject().put("localId", "a.b")).message());
    }

    @Test public void shareOffersEveryExportFileThroughTheFileProvider() throws Exception {
        String id = original(header());
        JSObject job = export(id, "wav");
        JSObject which = new JSObject().put("localId", id).put("exportId", job.getString("exportId"));
        // The share call answers opened and starts a chooser that wraps an ACTION_SEND_MULTIPLE
        // intent.
        assertTrue(page.call("MicroQExport", "share", which).data().getBoolean("opened"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        JSONArray files = job.getJSONArray("files");
        assertEquals(files.length(), uris.size());
        // Each file appears both as an EXTRA_STREAM uri and as a ClipData item, in the order of
        // the job's files list.
        assertEquals(files.length(), send.getClipData().getItemCount());
        for (int i = 0; i < uris.size(); i++) {
            assertEquals("content://com.oblanix.gen3r8.fileprovider/microq_exports/" + id + "/" + which.getString("exportId") + "/" + files.getJSONObject(i).getString("name"), uris.get(i).toString());
        }

        // Removing one listed file makes share refuse the whole export.
        new File(folder(job), "recording.dataset.json").delete();
        assertEquals("Cannot share this export: Export file is missing or changed", page.call("MicroQExport", "share", which).message());
        assertEquals("Invalid export identifier", page.call("MicroQExport", "share", which.put("exportId", "..")).message());
    }

    @Test public void publishCopiesAnExportToDownloadsMeqOnce() throws Exception {
        String id = original(header());
        // A plain file where the MEQ folder belongs makes the public copy fail, while the private
        // export still completes.
        Files.writeString(meq.toPath(), "not a folder");
        JSObject job = export(id, "wav");
        assertEquals("complete", job.getString("phase"));
        assertFalse(job.getBoolean("published"));
        assertEquals("Private verified export retained. Downloads/MEQ copy failed: Cannot create Downloads/MEQ copy", job.getString("publicCopyError"));
        // Removing that file lets the later publish create the folder.
        meq.delete();

        JSObject which = new JSObject().put("localId", id).put("exportId", job.getString("exportId"));
        // publish returns a job that follow polls just like an export.
        JSObject published = follow(page.call("MicroQExport", "publish", which).data());
        assertTrue(published.getBoolean("published"));
        String folder = published.getString("publicFolder");
        assertTrue(folder.startsWith("Download/MEQ/Bridge_test_20240501120000_"));
        File copy = new File(meq.getParentFile().getParentFile(), folder);
        JSONArray files = job.getJSONArray("files");
        // The copy holds exactly the listed files, each byte-identical to its private counterpart.
        assertEquals(files.length(), copy.list().length);
        for (int i = 0; i < files.length(); i++) {
            String name = files.getJSONObject(i).getString("name");
            assertArrayEquals(Files.readAllBytes(new File(folder(job), name).toPath()), Files.readAllBytes(new File(copy, name).toPath()));
        }
        // Publishing again returns the same folder and makes no second copy, so MEQ still has one
        // entry.
        assertEquals(folder, follow(page.call("MicroQExport", "publish", which).data()).getString("publicFolder"));
        assertEquals(1, meq.list().length);
        // An empty exportId is refused.
        assertEquals("Invalid export identity", page.call("MicroQExport", "publish", which.put("exportId", "")).message());
    }
}
