package com.oblanix.gen3r8;

import static com.oblanix.gen3r8.GatedActivity.options;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import console.DownloadsProvider;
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

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MicroQStreamCaptureTest {
    private static final String PLUGIN = "MicroQStreamCapture";
    private final Phone phone = new Phone();
    private MicroQ device;
    private GatedActivity activity;
    private Page page;

    @Before public void open() throws Exception {
        device = new MicroQ();
        activity = Robolectric.buildActivity(GatedActivity.class).setup().get();
        page = new Page(activity.getBridge(), phone, null);
    }

    @After public void close() throws Exception {
        device.close();
        GatedActivity.leaseFreed(phone);
    }

    /**
     * Asserts the call resolved, putting the method and its rejection message into the failure
     * text, and returns the answer's data.
     */
    private JSObject call(String method, JSObject options) {
        Page.Answer answer = page.call(PLUGIN, method, options);
        assertTrue(method + ": " + answer.message(), answer.resolved());
        return answer.data();
    }

    /**
     * The counterpart of call: asserts the promise was rejected and returns its message for
     * comparison.
     */
    private String rejection(String method, JSObject options) {
        Page.Answer answer = page.call(PLUGIN, method, options);
        assertFalse(answer.resolved());
        return answer.message();
    }

    private long recorded(int channel) throws Exception {
        JSONArray channels = call("status", null).getJSONArray("channels");
        // Status has no channels until the stream has opened, so the count is taken as 0 then.
        // Index 0 holds the channel whose id is 1.
        return channels.length() == 0 ? 0 : channels.getJSONObject(channel).getLong("count");
    }

    /** Records until channel 1 holds at least samples more samples. */
    private void record(long samples) throws Exception {
        // The count is taken once at the start, so each record call waits for new samples beyond
        // what is already there.
        long from = recorded(0);
        assertTrue(GatedActivity.until(phone, () -> {
            try {
                return recorded(0) >= from + samples;
            } catch (Exception e) {
                // A failing status call is rethrown as an AssertionError, so the test fails
                // instead of polling on.
                throw new AssertionError(e);
            }
        }));
    }

    /**
     * Starts a capture, waits for 300 more samples on the first channel and returns the manifest
     * that stop gives back.
     */
    private JSObject capture() throws Exception {
        call("start", options("host", "127.0.0.1"));
        record(300);
        return call("stop", null);
    }

    @Test public void startStatusPreviewAndStop() throws Exception {
        JSObject started = call("start", options("host", "127.0.0.1"));
        // Start answers while the stream is still opening; status shows recording only once
        // samples have arrived.
        assertEquals("opening", started.getString("phase"));
        record(200);
        JSObject status = call("status", null);
        assertEquals("recording", status.getString("phase"));
        JSONObject first = status.getJSONArray("channels").getJSONObject(0);
        assertEquals(1, first.getInt("id"));
        assertEquals("Mic A", first.getString("name"));
        assertEquals(1000.0, first.getDouble("rate"), 0);
        assertEquals(500.0, status.getJSONArray("channels").getJSONObject(1).getDouble("rate"), 0);

        JSObject preview = call("getPreview", null);
        assertTrue(preview.getBoolean("connected"));
        JSONObject shown = preview.getJSONArray("channels").getJSONObject(0);
        assertEquals(1, shown.getInt("id"));
        // 0.707 is about 1/√2, the RMS of a sine of amplitude 1.
        assertEquals(0.707, shown.getDouble("rmsVolts"), 0.01);
        // Sample 1 of a 50 Hz sine taken 1000 times a second is sin(2π·50/1000).
        assertEquals(Math.sin(2 * Math.PI * 50 / 1000), shown.getJSONArray("values").getDouble(1), 0.001);
        assertEquals("contiguous native samples", shown.getString("continuity"));

        JSObject stopped = call("stop", null);
        String id = stopped.getString("id");
        assertEquals("stopped", stopped.getString("phase"));
        // A SHA-256 digest in hex is 64 characters, one per four bits.
        assertEquals(64, stopped.getJSONArray("channels").getJSONObject(0).getString("sha256").length());
        File root = new File(activity.getNoBackupFilesDir(), "microq-stream-captures");
        // latest.txt holds only the id of the last stopped capture, with no trailing newline.
        assertEquals(id, new String(Files.readAllBytes(new File(root, "latest.txt").toPath())));
        assertTrue(new File(root, id + "/capture.json").isFile());

        // After the stop the last frame stays, disconnected; afterSequence holds back what was seen.
        long sequence = call("getPreview", null).getLong("sequence");
        // Asking after the sequence already seen returns no channels, while the stopped capture
        // reports connected false.
        JSObject seen = call("getPreview", options("afterSequence", sequence));
        assertFalse(seen.getBoolean("connected"));
        assertEquals(0, seen.getJSONArray("channels").length());
        JSONObject binary = call("getPreview", options("channelIds", new JSArray().put(2), "binary", true))
                .getJSONArray("channels").getJSONObject(0);
        assertEquals(2, binary.getInt("id"));
        // valuesF64 is Base64 of little-endian doubles at eight bytes each, so its length is
        // valuesCount × 8.
        ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(binary.getString("valuesF64"), Base64.DEFAULT))
                .order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(binary.getInt("valuesCount") * 8, bytes.remaining());
        // The double at byte offset 8 is sample 1 of channel 2: 0.5·sin(2π·20/500) for a 20 Hz
        // sine of amplitude 0.5 at 500 samples a second.
        assertEquals(0.5 * Math.sin(2 * Math.PI * 20 / 500), bytes.getDouble(8), 0.001);
        assertEquals("Choose distinct valid MicroQ display channels.",
                rejection("getPreview", options("channelIds", new JSArray().put(1).put(1))));
    }

    @Test public void saveReadChannelExportWavAndLoad() throws Exception {
        // Exported WAV files go out through MediaStore, so a downloads provider has to answer that
        // authority.
        Robolectric.setupContentProvider(DownloadsProvider.class, MediaStore.AUTHORITY);
        call("start", options("host", "127.0.0.1"));
        record(200);
        // Setting integrity to 1 and then back to 0 between recordings splits channel 1 into
        // segments: good, bad, then good again.
        device.integrity(1);
        record(200);
        device.integrity(0);
        record(200);
        JSObject manifest = call("stop", null);
        String id = manifest.getString("id");
        JSONArray segments = manifest.getJSONArray("channels").getJSONObject(0).getJSONArray("segments");
        JSONObject good = segments.getJSONObject(0);
        assertEquals(0, good.getInt("integrity"));
        assertEquals(1, segments.getJSONObject(1).getInt("integrity"));
        assertEquals(0, segments.getJSONObject(segments.length() - 1).getInt("integrity"));

        assertEquals("Save this capture before opening its samples.",
                rejection("readChannel", options("id", id, "channelId", 1, "offset", 0, "count", 10)));
        assertTrue(call("save", options("id", id)).getBoolean("saved"));
        int count = good.getInt("count");
        JSObject read = call("readChannel", options("id", id, "channelId", 1, "offset", 0, "count", count));
        assertEquals(count, read.getJSONArray("values").length());
        assertEquals(Math.sin(2 * Math.PI * 50 * 3 / 1000), read.getJSONArray("values").getDouble(3), 0.001);
        // One sample past the first good segment reaches into the segment with integrity 1, so the
        // range is refused.
        assertEquals("Choose a single contiguous range with good integrity.",
                rejection("readChannel", options("id", id, "channelId", 1, "offset", 0, "count", count + 1)));

        JSObject export = call("exportWav", options("id", id));
        JSONArray files = export.getJSONArray("files");
        // One WAV is written for each segment of each channel.
        int expected = segments.length() + manifest.getJSONArray("channels").getJSONObject(1).getJSONArray("segments").length();
        assertEquals(expected, files.length());
        // publicFolder is a path relative to the parent of the public Downloads directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile(),
                export.getString("publicFolder"));
        assertEquals(expected, folder.list().length);
        JSONObject wav = files.getJSONObject(0);
        assertEquals(1, wav.getInt("channelId"));
        assertEquals(count, wav.getInt("frames"));
        byte[] header = Files.readAllBytes(new File(folder, wav.getString("name")).toPath());
        // The chunk ids below give the layout: a 12-byte RIFF header, then an 8 + 18 byte fmt
        // chunk ending at 38. A fact chunk of 8 + 4 bytes ends at 50 and the data header at 58,
        // then come 8 bytes per frame.
        assertEquals(58 + count * 8, header.length);
        assertEquals("RIFF", new String(header, 0, 4));
        assertEquals("WAVEfmt ", new String(header, 8, 8));
        assertEquals("fact", new String(header, 38, 4));
        assertEquals("data", new String(header, 50, 4));

        // The next start of the app finds the last capture; a changed channel file fails the save.
        GatedActivity again = Robolectric.buildActivity(GatedActivity.class).setup().get();
        page = new Page(again.getBridge(), phone, null);
        JSObject loaded = call("status", null);
        assertEquals(id, loaded.getString("id"));
        assertTrue(loaded.getBoolean("saved"));
        try (FileOutputStream output = new FileOutputStream(
                new File(activity.getNoBackupFilesDir(), "microq-stream-captures/" + id + "/channel-2.f64"), true)) {
            // Appending eight bytes changes channel 2's file after it was saved, so saving again
            // fails its integrity check.
            output.write(new byte[8]);
        }
        assertEquals("Could not save MicroQ recording: Archive integrity check failed for channel-2.f64.",
                rejection("save", options("id", id)));
    }

    @Test public void leaseEarlyStopClosedStreamAndArchiveLimit() throws Exception {
        assertTrue(page.call("RoomMicroqGps", "start", options("host", "127.0.0.1")).resolved());
        // While the GPS plugin holds the MicroQ stream, the capture start is refused.
        assertEquals("Stop MicroQ Live View or GPS before recording this stream.",
                rejection("start", options("host", "127.0.0.1")));
        page.call("RoomMicroqGps", "stop", null);
        GatedActivity.leaseFreed(phone);

        // send does not wait on the start answer, so the stop that follows finds no bytes received
        // and reports an error phase.
        page.send(PLUGIN, "start", options("host", "127.0.0.1"));
        JSObject early = call("stop", null);
        assertEquals("error", early.getString("phase"));
        assertEquals(0, early.getLong("bytes"));

        call("start", options("host", "127.0.0.1"));
        record(100);
        // Closing the device ends the stream under a running capture. Status turns to error but
        // keeps the byte count it had.
        device.close();
        assertTrue(GatedActivity.until(phone, () -> "error".equals(call("status", null).getString("phase"))));
        JSObject closed = call("status", null);
        assertEquals("QServer stream closed.", closed.getString("error"));
        assertTrue(closed.getLong("bytes") > 0);
        // Replaces the closed device, so the close after the test has a device that is still open.
        device = new MicroQ();

        File folder = new File(activity.getNoBackupFilesDir(), "limit");
        RoomAnalogArchive archive = new RoomAnalogArchive(folder, List.of(new RoomAnalogArchive.Channel(1, "a", 1000)),
                new RoomCapturePreview());
        try {
            // A block one past LIMIT/8 values is refused with LimitReached, and bytes() stays 0,
            // so none of it was counted.
            archive.block(1, 0, 0, 0, (int) (RoomAnalogArchive.LIMIT / 8) + 1, () -> 0);
            throw new AssertionError("Archive limit not reached");
        } catch (RoomAnalogArchive.LimitReached expected) {
            assertEquals(0, archive.bytes());
        }
        archive.close();
    }

    @Test public void levelPacketFromTheStream() throws Exception {
        // The MicroQ serves its level stream on port 8085. QServerLevels.next reads one packet
        // from the stream per call.
        try (Socket socket = new Socket("127.0.0.1", 8085)) {
            List<QServerLevels.Level> levels = QServerLevels.next(socket.getInputStream());
            assertEquals(2, levels.size());
            QServerLevels.Level first = levels.get(0);
            assertEquals(1, first.id);
            assertEquals(100, first.samples);
            assertEquals(Math.sqrt(0.5), first.rms(), 0.001);
            assertEquals(1.0, first.peak, 0.001);
            assertEquals(50, levels.get(1).values.length);
            List<QServerLevels.Level> next = QServerLevels.next(socket.getInputStream());
            // Two packets in a row carry timestamps exactly 100,000,000 apart.
            assertEquals(first.timestamp + 100_000_000L, next.get(0).timestamp);
        }
    }
}
