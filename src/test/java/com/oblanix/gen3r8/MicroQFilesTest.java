/*
 * Exercises the MicroQFiles bridge plugin under Robolectric, calling its methods by name through a
 * console Page and checking each Answer's data or rejection message. The static helpers lay out a
 * job folder under filesDir/microq-downloads/<id> the way a finished download leaves it, with each
 * file's byte count and SHA-256 hex recorded in original-manifest.json. Tests then read, list,
 * delete or tamper with those folders on disk. Each test starts from a fresh activity built in
 * open(), so the folders one test writes are set up within that test.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import console.Page;
import console.Phone;

import microq.MicroQ;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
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
public class MicroQFilesTest {
    /** Test-only host for the gated MicroQ plugins: they are registered here, the gate stays shut. */
    public static class Gated extends BridgeActivity {
        /**
         * Both plugins are registered before super.onCreate, which builds the Capacitor bridge, so
         * the bridge holds them from the start.
         */
        @Override public void onCreate(Bundle state) {
            registerPlugin(MicroQFilesPlugin.class);
            registerPlugin(MicroQExportPlugin.class);
            super.onCreate(state);
        }
    }

    Gated activity;
    Page page;

    @Before public void open() {
        // setup() drives the activity through its start-up callbacks, so getBridge() returns a
        // live bridge for the Page.
        activity = Robolectric.buildActivity(Gated.class).setup().get();
        page = new Page(activity.getBridge(), new Phone(), null);
    }

    /**
     * Creates the parent folders first, so a path several levels deep can be written in one call;
     * the JSON is written in its compact toString form.
     */
    static void json(File file, JSONObject value) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), value.toString());
    }

    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Masking with 255 turns a negative byte into its unsigned value, so -1 becomes 255 and
        // prints as "ff". Every byte gives two digits, so the digest gives 64 characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
        return hex.toString();
    }

    /** A job folder as a finished download leaves it: original/, original-manifest.json, job.json. */
    static File original(Context context, String id, Map<String, byte[]> content) throws Exception {
        // For content {"theader.json": "{}"} this writes original/theader.json, one manifest entry
        // {path, bytes 2, sha256} and totalBytes 2.
        File job = new File(context.getFilesDir(), "microq-downloads/" + id);
        JSONArray files = new JSONArray();
        long total = 0;
        for (Map.Entry<String, byte[]> item : content.entrySet()) {
            File file = new File(job, "original/" + item.getKey());
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), item.getValue());
            files.put(new JSONObject().put("path", item.getKey()).put("bytes", item.getValue().length).put("sha256", sha256(item.getValue())));
            total += item.getValue().length;
        }
        // Both the manifest and job.json are marked verified and complete, so without later edits
        // the job counts as finished.
        json(new File(job, "original-manifest.json"), new JSONObject().put("verified", true).put("localId", id)
                .put("displayName", "Bridge test").put("originalName", "REC1").put("files", files).put("totalBytes", total));
        json(new File(job, "job.json"), new JSONObject().put("jobId", id).put("localId", id).put("complete", true)
                .put("verified", true).put("phase", "complete"));
        return job;
    }

    /**
     * The same value goes in as jobId and localId, so the plugin sees one id whichever key it
     * reads.
     */
    private JSObject id(String jobId) {
        return new JSObject().put("jobId", jobId).put("localId", jobId);
    }

    @Test public void getDownloadAndLocalDownloadsReadJobRecords() throws Exception {
        String done = UUID.randomUUID().toString(), cut = UUID.randomUUID().toString();
        original(activity, done, Map.of("theader.json", "{}".getBytes(StandardCharsets.UTF_8)));
        File files = activity.getFilesDir();
        // This job stops mid-download: complete is false and the phase is still downloading, with
        // no running download behind it.
        json(new File(files, "microq-downloads/" + cut + "/job.json"), new JSONObject().put("localId", cut)
                .put("complete", false).put("phase", "downloading").put("bytesReceived", 10));
        // A folder whose name is not a UUID; the listing below has room for only the two UUID
        // jobs.
        json(new File(files, "microq-downloads/notes/job.json"), new JSONObject().put("localId", "notes"));

        // An unfinished job with no download holding it comes back as interrupted, with complete
        // set to true but verified false.
        Page.Answer interrupted = page.call("MicroQFiles", "getDownload", id(cut));
        assertEquals("interrupted", interrupted.data().getString("phase"));
        assertTrue(interrupted.data().getBoolean("complete"));
        assertFalse(interrupted.data().getBoolean("verified"));
        assertEquals("complete", page.call("MicroQFiles", "getDownload", id(done)).data().getString("phase"));

        JSONArray list = page.call("MicroQFiles", "localDownloads", null).data().getJSONArray("downloads");
        assertEquals(2, list.length());
        // The listing's order is not relied on; each entry is matched to its expected phase by
        // localId.
        for (int i = 0; i < 2; i++) {
            JSONObject job = list.getJSONObject(i);
            assertEquals(job.getString("localId").equals(done) ? "complete" : "interrupted", job.getString("phase"));
        }
        // jobFolder's id rule: a lowercase UUID, nothing else.
        for (String bad : new String[] {"../" + done, done.toUpperCase()}) {
            assertEquals("Invalid local recording ID", page.call("MicroQFiles", "getDownload", id(bad)).message());
        }
    }

    @Test public void deleteLocalRemovesFinishedAndInterruptedJobsAndTheirExports() throws Exception {
        String done = UUID.randomUUID().toString(), interrupted = UUID.randomUUID().toString();
        File job = original(activity, done, Map.of("theader.json", "{}".getBytes(StandardCharsets.UTF_8)));
        File export = new File(activity.getFilesDir(), "microq-exports/" + done + "/x/a.csv");
        export.getParentFile().mkdirs();
        Files.writeString(export.toPath(), "t");
        File other = new File(activity.getFilesDir(), "microq-downloads/" + interrupted + "/job.json");
        json(other, new JSONObject().put("localId", interrupted).put("complete", false));

        // ".." is refused by the id rule before any folder is touched.
        assertEquals("Invalid local recording ID", page.call("MicroQFiles", "deleteLocal", id("..")).message());
        JSObject removed = page.call("MicroQFiles", "deleteLocal", id(done)).data();
        // Deleting also removes the microq-exports/<id> folder for this job, while the other job's
        // job.json stays in place.
        assertTrue(removed.getBoolean("removed") && removed.getBoolean("deviceOriginalUntouched"));
        assertFalse(job.exists());
        assertFalse(new File(activity.getFilesDir(), "microq-exports/" + done).exists());
        assertTrue(other.exists());
        // An unfinished job that no download holds (the app restarted) was interrupted and may go too.
        assertTrue(page.call("MicroQFiles", "deleteLocal", id(interrupted)).resolved());
        assertFalse(other.exists());
    }

    @Test public void verifyOriginalRefusesChangedExtraMissingAndDuplicateFiles() throws Exception {
        String id = UUID.randomUUID().toString();
        // A LinkedHashMap keeps insertion order, so data/seg0.dat is manifest entry 1, which the
        // duplicate step below copies.
        Map<String, byte[]> content = new LinkedHashMap<>();
        content.put("theader.json", "{\"Name\":\"x\"}".getBytes(StandardCharsets.UTF_8));
        content.put("data/seg0.dat", new byte[] {1, 2, 3});
        File job = original(activity, id, content);
        File segment = new File(job, "original/data/seg0.dat"), extra = new File(job, "original/data/extra");
        // On success verifyOriginal returns the manifest, whose localId matches the folder.
        assertEquals(id, MicroQFilesPlugin.verifyOriginal(job).getString("localId"));

        // The length is unchanged and only the content differs, so the hash check is what refuses
        // it.
        Files.write(segment.toPath(), new byte[] {1, 2, 4});
        assertEquals("Original hash verification failed", refusal(job));
        // A shorter file, like the deleted one that follows, gets a different refusal than the
        // hash mismatch above.
        Files.write(segment.toPath(), new byte[] {1, 2});
        assertEquals("Missing or changed original file", refusal(job));
        segment.delete();
        assertEquals("Missing or changed original file", refusal(job));
        Files.write(segment.toPath(), content.get("data/seg0.dat"));
        // An empty file that the manifest does not list is enough to refuse the inventory.
        Files.write(extra.toPath(), new byte[0]);
        assertEquals("Original file inventory differs from manifest", refusal(job));
        extra.delete();

        File manifestFile = new File(job, "original-manifest.json");
        JSONObject manifest = new JSONObject(Files.readString(manifestFile.toPath()));
        JSONArray files = manifest.getJSONArray("files");
        files.put(files.getJSONObject(1));
        json(manifestFile, manifest);
        assertEquals("Duplicate manifest file", refusal(job));
        // The duplicate entry is still present here, yet the unverified flag is what gets
        // reported.
        json(manifestFile, manifest.put("verified", false));
        assertEquals("Original download was not verified", refusal(job));
    }

    /**
     * Gives "verified" when verifyOriginal returns, or the exception's message, so each tampering
     * step compares one string.
     */
    private static String refusal(File job) {
        try {
            MicroQFilesPlugin.verifyOriginal(job);
            return "verified";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test public void listRecordingsAndDownloadNeedTheWifiAStoppedDeviceAndALocalAddress() throws Exception {
        JSObject device = new JSObject().put("host", "127.0.0.1").put("folder", "REC1");
        // A folder of ".." is refused as a remote file name before any network step.
        assertEquals("Unsafe remote file name", page.call("MicroQFiles", "download", new JSObject().put("host", "127.0.0.1").put("folder", "..")).message());
        // device.put changes device itself, so the long label has to be removed again on the next
        // line.
        assertEquals("Local label exceeds256characters", page.call("MicroQFiles", "download", device.put("label", "x".repeat(257))).message());
        device.remove("label");
        try (MicroQ microQ = new MicroQ()) {
            // While the MicroQ reports recording, listing is refused before any address check.
            microQ.recording(true);
            assertEquals("Stop MicroQ recording and pre-run before browsing or downloading device files",
                    page.call("MicroQFiles", "listRecordings", device).message());
            microQ.recording(false);
            // Past the Wi-Fi, stopped and serial steps, the address rule refuses the loopback address.
            assertEquals("Device must resolve to local IPv4", page.call("MicroQFiles", "listRecordings", device).message());
        }
        // Once the shadow connectivity manager has no networks, both listRecordings and download
        // refuse with the Wi-Fi message.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertEquals("Connect to the MicroQ Wi-Fi first", page.call("MicroQFiles", "listRecordings", device).message());
        assertEquals("Connect to the MicroQ Wi-Fi first", page.call("MicroQFiles", "download", device).message());
    }
}
