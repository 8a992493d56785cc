/*
 * Exercises the SlmCapture plugin against a Robolectric microphone fed from a 48 kHz mono WAV that
 * open writes. It checks what start reports, the foreground service, reads of the captured PCM,
 * pause, stop from the notification, and the retained slm-native WAV files in no-backup storage.
 * Captured frames grow in real time, so tests wait with until, which polls the wall clock. start
 * goes through page.send and page.await when a permission request must be answered first. It goes
 * through record when RECORD_AUDIO is granted beforehand.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.getcapacitor.JSObject;

import console.Page;
import console.Phone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SlmCaptureTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Phone phone = new Phone();
    /**
     * Holds 4800 samples, a tenth of a second at 48000 Hz. Sample i is i*13-30000, running from
     * -30000 up to 32387 at i=4799, so every value fits a short and neighbours differ.
     */
    private final short[] voice = new short[4800];
    private ActivityController<MainActivity> controller;
    private Page page;

    @Before public void open() throws Exception {
        // Allocates the 44-byte header for 9600 data bytes at 48000, with the samples following
        // little-endian, which is WAV's byte order.
        ByteBuffer wav = ByteBuffer.allocate(44 + voice.length * 2).order(ByteOrder.LITTLE_ENDIAN).put(PcmWav.header(voice.length * 2L, 48000));
        for (int i = 0; i < voice.length; i++) wav.putShort(voice[i] = (short) (i * 13 - 30000));
        File mic = folder.newFile("voice.wav");
        Files.write(mic.toPath(), wav.array());
        // The capture is expected to repeat these samples in a loop, as the first test checks with
        // i % voice.length.
        Phone.microphone(mic);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        page = new Page(controller.get().getBridge(), phone, null);
    }

    @After public void end() {
        // The service's state is static: no recording may outlive its test.
        call("stop", null);
        phone.settle();
    }

    private Page.Answer call(String method, JSObject options) {
        return page.call("SlmCapture", method, options);
    }

    private JSObject read(long offset) {
        return call("read", new JSObject().put("offset", offset)).data();
    }

    private void until(BooleanSupplier done) {
        // Polls done for up to five seconds of wall-clock time, calling phone.pause between tries.
        // The condition is checked before the time limit, so one already true passes at once.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); phone.pause()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private JSObject record() {
        // Granting RECORD_AUDIO first lets start go ahead without a permission request, so its
        // answer can be read straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return call("start", null).data();
    }

    private static File noBackup(String name) {
        return new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), name);
    }

    @Test public void startRecordsTheMicrophoneIntoARetainedWav() throws Exception {
        JSONArray inputs = call("inputs", null).data().getJSONArray("inputs");
        assertEquals(1, inputs.length());
        // Sent rather than called, because start waits on the permission request that
        // answerPermissions grants next; await then allows up to ten seconds.
        String id = page.send("SlmCapture", "start", new JSObject().put("deviceId", inputs.getJSONObject(0).getString("id")));
        phone.answerPermissions(controller.get(), true);
        JSObject chain = page.await(id, 10_000).data();
        assertEquals(inputs.getJSONObject(0).getString("id"), chain.getString("deviceId"));
        assertEquals(48000, chain.getInt("rate"));
        assertEquals(1, chain.getInt("channels"));
        assertTrue(chain.isNull("agc"));
        assertEquals("Android VOICE_RECOGNITION; processing unverified", chain.getString("source"));
        String name = chain.getString("connection");
        assertTrue(name, name.matches("slm-native-[0-9]+\\.wav"));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, phone.service(SlmCaptureService.class).getForegroundServiceType());

        // 8192 frames is more than one 4800-sample loop, so the check below also covers the wrap
        // back to sample 0 at frame 4800.
        until(() -> read(0).optLong("frames") >= 8192);
        JSObject block = read(0);
        assertTrue(block.getBoolean("recording"));
        ByteBuffer pcm = ByteBuffer.wrap(Base64.getDecoder().decode(block.getString("data"))).order(ByteOrder.LITTLE_ENDIAN);
        // Each 16-bit frame read from offset 0 must equal the microphone sample at the same
        // position in the looping file.
        for (int i = 0; i < pcm.limit() / 2; i++) assertEquals(voice[i % voice.length], pcm.getShort(i * 2));

        assertTrue(call("stop", null).resolved());
        phone.settle();
        assertNull(phone.service(SlmCaptureService.class));
        long frames = read(0).getLong("frames");
        byte[] wav = Files.readAllBytes(noBackup(name).toPath());
        // The file is mono 16-bit: the 44-byte header plus two bytes per frame counted after stop,
        // so 10,000 frames give 20,044 bytes. PcmWav.inspect is expected to give back the header's
        // rate, 48000.
        assertEquals(44 + frames * 2, wav.length);
        assertEquals(48000, PcmWav.inspect(wav));

        JSONArray retained = call("retained", null).data().getJSONArray("files");
        assertEquals(1, retained.length());
        assertEquals(name, retained.getJSONObject(0).getString("name"));
        // The listing reports the file's full size, header included.
        assertEquals(wav.length, retained.getJSONObject(0).getLong("bytes"));
        assertTrue(call("deleteRetained", new JSObject().put("name", name)).resolved());
        assertFalse(noBackup(name).exists());
        assertEquals(0, call("retained", null).data().getJSONArray("files").length());
    }

    @Test public void pauseReadBoundsAndRefusalsWhileRecording() throws Exception {
        String name = record().getString("connection");
        assertEquals("Another recording is active", call("start", null).message());
        assertEquals("Stop recording before deleting retained native sound",
                call("deleteRetained", new JSObject().put("name", name)).message());

        // Waiting past 16,384 + 100 frames makes a read from 0 full. One read returns at most
        // 16,384 frames, which is 32,768 bytes.
        until(() -> read(0).optLong("frames") > 16_384 + 100);
        assertEquals(32_768, Base64.getDecoder().decode(read(-5).getString("data")).length);
        // A negative offset is read as 0.
        assertEquals(0, read(-5).getLong("offset"));
        JSObject tail = read(16_384);
        // A read from 16,384 returns what lies past that point, capped at 16,384 frames. It uses
        // the frame count from the same answer, since recording keeps growing between reads.
        assertEquals(Math.min(16_384, tail.getLong("frames") - 16_384) * 2, Base64.getDecoder().decode(tail.getString("data")).length);
        // An offset far past the end, 2^30 frames, gives empty data rather than a rejection.
        assertEquals("", read(1 << 30).getString("data"));

        assertTrue(call("pause", null).resolved());
        phone.pause();
        Thread.sleep(200);
        // The count is taken only after a 200 ms wait and must stay unchanged for 300 ms more, so
        // capture still running after pause fails the test.
        long paused = read(0).getLong("frames");
        Thread.sleep(300);
        assertEquals(paused, read(0).getLong("frames"));
        call("pause", new JSObject().put("paused", false));
        until(() -> read(0).optLong("frames") > paused);

        Notification notification = shadowOf(phone.service(SlmCaptureService.class)).getLastForegroundNotification();
        assertEquals("Stop recording", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        // The notification's stop is not finished when send returns, so the test waits for the
        // service to go before reading.
        until(() -> phone.service(SlmCaptureService.class) == null);
        JSObject stopped = read(0);
        assertFalse(stopped.getBoolean("recording"));
        byte[] wav = Files.readAllBytes(noBackup(name).toPath());
        assertEquals(44 + stopped.getLong("frames") * 2, wav.length);
        assertEquals(48000, PcmWav.inspect(wav));
    }

    @Test public void startRefusalsAndRetainedFiles() throws Exception {
        // Without RECORD_AUDIO, start waits on the permission request, and refusing it rejects the
        // pending call.
        String id = page.send("SlmCapture", "start", null);
        phone.answerPermissions(controller.get(), false);
        assertEquals("Microphone permission denied", page.await(id, 5000).message());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Device id 999 matches no input, so start rejects, and after settling no service is left
        // running.
        assertEquals("Selected microphone is unavailable", call("start", new JSObject().put("deviceId", "999")).message());
        phone.settle();
        assertNull(phone.service(SlmCaptureService.class));
        // With the activity paused, start is refused even though the permission is granted.
        controller.pause();
        assertEquals("Return to SLM before recording", call("start", null).message());

        // Only files past their header are listed, and only slm-native names can be deleted.
        Files.write(noBackup("slm-native-1.wav").toPath(), PcmWav.header(0, 48000));
        Files.write(noBackup("slm-native-2.wav").toPath(), Arrays.copyOf(PcmWav.header(2, 48000), 46));
        Files.write(noBackup("notes.wav").toPath(), new byte[100]);
        JSONArray files = call("retained", null).data().getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("slm-native-2.wav", files.getJSONObject(0).getString("name"));
        // A name outside the slm-native pattern gets the same refusal as a delete during
        // recording, and the file stays.
        assertEquals("Stop recording before deleting retained native sound",
                call("deleteRetained", new JSObject().put("name", "notes.wav")).message());
        assertTrue(noBackup("notes.wav").exists());
        assertTrue(call("deleteRetained", new JSObject().put("name", "slm-native-2.wav")).resolved());
        // A second delete of the already removed file still resolves.
        assertTrue(call("deleteRetained", new JSObject().put("name", "slm-native-2.wav")).resolved());
        assertFalse(noBackup("slm-native-2.wav").exists());
    }
}
