/*
 * Exercises the PhoneRecorder plugin end to end on a MainActivity: importing and saving a take,
 * listing input sources, recording from the phone microphone and a USB input, four-minute part
 * rotation, notification controls, input checks and headphone monitoring. The recorder engine
 * lives in static fields of RecorderService, so freshEngine clears them before and after every
 * test and no running session leaks into the next one. Test sound is built as 16-bit WAV bytes,
 * written to the cache directory and handed to the fake Phone as microphone or USB input. Takes
 * are read back from the paths the plugin returns and compared sample by sample, while
 * asynchronous outcomes arrive as page events that the helpers count and poll for within time
 * limits.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhoneRecorderTest {
    private final Phone phone = new Phone();
    private MainActivity activity;
    private Page page;

    /** The engine is process-wide: each test starts from none, on its own application, and leaves none. */
    static void freshEngine() {
        // Both static fields are reset, the shared engine and the alive flag, so a following test
        // finds neither a session nor a service marked running from an earlier one.
        ReflectionHelpers.setStaticField(RecorderService.class, "shared", null);
        ReflectionHelpers.setStaticField(RecorderService.class, "serviceAlive", false);
    }

    @After public void close() {
        freshEngine();
    }

    @Before public void open() throws Exception {
        freshEngine();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge(), phone, null);
    }

    private Page.Answer call(String method, JSObject options) {
        return page.call("PhoneRecorder", method, options);
    }

    /** 16-bit PCM WAV bytes of interleaved samples. */
    static byte[] wav(short[] samples, int channels, int rate) {
        // 44 header bytes plus two bytes per sample; ramp(8000, 1) gives 44 + 16000 = 16044 bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The header is put first, so the short view created afterwards starts at byte 44 and
        // inherits the little-endian order, placing the samples right after the header.
        wav.put(PcmWav.header(samples.length * 2L, rate, channels)).asShortBuffer().put(samples);
        return wav.array();
    }

    /** A sound whose sample i is distinct (a ramp; the right channel is its negative). */
    static short[] ramp(int frames, int channels) {
        short[] samples = new short[frames * channels];
        // Left is i % 30000 and right is its negative, so values stay inside the short range and
        // differ for the first 30000 frames; frame 30001 repeats frame 1.
        for (int i = 0; i < frames; i++) for (int c = 0; c < channels; c++) samples[i * channels + c] = (short) ((c == 0 ? 1 : -1) * (i % 30000));
        return samples;
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void grantMicrophone() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    private static JSObject options(Object... pairs) throws Exception {
        JSObject options = new JSObject();
        // Reads key, value pairs, so arguments must come in an even number with each key a String.
        for (int i = 0; i < pairs.length; i += 2) options.put((String) pairs[i], pairs[i + 1]);
        return options;
    }

    private int count(String event) {
        int count = 0;
        for (Page.Event e : page.events()) if (e.eventName().equals(event)) count++;
        return count;
    }

    private Page.Event last(String event) {
        Page.Event found = null;
        for (Page.Event e : page.events()) if (e.eventName().equals(event)) found = e;
        return found;
    }

    private void waitFor(String event, int count) {
        // Settles at least once, so what the event posted to the main looper has run.
        long end = System.currentTimeMillis() + 10_000;
        do phone.pause(); while (count(event) < count && System.currentTimeMillis() < end);
        // Fails with the event name as its message when fewer than count events arrived before the
        // ten-second limit.
        assertTrue(event, count(event) >= count);
    }

    /** A refused start finishes the service on the main looper. */
    private String refused(JSObject options) {
        String message = call("start", options).message();
        // Waits up to five seconds for the service to be gone, so the next start in the same test
        // does not find it still finishing.
        for (long end = System.currentTimeMillis() + 5000; phone.service(RecorderService.class) != null && System.currentTimeMillis() < end; ) phone.pause();
        return message;
    }

    private Notification recordingNotification() {
        for (var posted : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // Matches the recording notification by its id alone and returns null when none is
            // active, which the stop tests assert.
            if (posted.getId() == 4101) return posted.getNotification();
        }
        return null;
    }

    private static short[] samples(String path) throws Exception {
        // The plugin returns a URI string, so its path is parsed out before the file is read.
        File wav = new File(Uri.parse(path).getPath());
        ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Skips the fixed 44-byte header and reads the rest as little-endian shorts; a 16044-byte
        // file gives 8000 samples.
        short[] samples = new short[(bytes.limit() - 44) / 2];
        bytes.position(44);
        bytes.asShortBuffer().get(samples);
        return samples;
    }

    private static JSObject data(byte[] wav) {
        // NO_WRAP keeps the base64 payload free of line breaks.
        return new JSObject().put("data", Base64.encodeToString(wav, Base64.NO_WRAP));
    }

    @Test public void importedWavBecomesTheTakeAndSaveWritesItWhereThePickerSays() throws Exception {
        byte[] wav = wav(ramp(8000, 1), 1, 16000);
        JSObject take = call("importWav", data(wav)).data();
        // The import reports 8000 samples, one per mono frame, at the header's 16000 Hz, and
        // stores the bytes unchanged.
        assertEquals(8000, take.getLong("samples"));
        assertEquals(16000, take.getInt("sampleRate"));
        assertEquals("Video microphone stream", take.getString("source"));
        assertArrayEquals(wav, Files.readAllBytes(new File(Uri.parse(take.getString("path")).getPath()).toPath()));

        byte[] stereo = wav.clone();
        // Offset 22 of a standard WAV header holds the channel count, so this marks the same bytes
        // as stereo, which the import refuses.
        stereo[22] = 2;
        assertEquals("Cannot retain camera audio: Invalid mono PCM WAV", call("importWav", data(stereo)).message());

        File chosen = new File(activity.getCacheDir(), "chosen.wav");
        // Sent, not called, because save waits until the document picker is answered.
        String saving = page.send("PhoneRecorder", "save", null);
        // The recorder is busy while the picker is open.
        assertEquals("Recorder is busy", call("start", null).message());
        Intent picker = phone.answerPicker(activity, Uri.fromFile(chosen));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The suggested name carries an eight-digit and a six-digit group between the fixed prefix
        // and the .wav extension.
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("MEQ-REC0R-[0-9]{8}-[0-9]{6}\\.wav"));
        assertTrue(page.await(saving, 10_000).data().getBoolean("saved"));
        assertArrayEquals(wav, Files.readAllBytes(chosen.toPath()));

        String cancelled = page.send("PhoneRecorder", "save", null);
        // Answering the picker with no URI still resolves the save, with saved false rather than a
        // rejection.
        phone.answerPicker(activity, null);
        assertFalse(page.await(cancelled, 10_000).data().getBoolean("saved"));
    }

    @Test public void notificationControlsSettingsAndScreenAwake() throws Exception {
        // The first request prompts for notification permission; once it is granted, the answer
        // reports enabled with no trip to settings needed.
        String asked = page.send("PhoneRecorder", "requestRecordingControls", null);
        phone.answerPermissions(activity, true);
        JSObject granted = page.await(asked, 10_000).data();
        assertTrue(granted.getBoolean("enabled"));
        assertFalse(granted.getBoolean("settingsRequired"));
        // Asked again after the grant, the plugin reports that settings are required.
        assertTrue(call("requestRecordingControls", null).data().getBoolean("settingsRequired"));

        assertTrue(call("openNotificationSettings", null).resolved());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        call("setCaptureScreenAwake", options("enabled", true));
        assertTrue(keepsScreenOn());
        call("setCaptureScreenAwake", options("enabled", false));
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        // Settles first, so window changes posted by the plugin have run before the flags are
        // read.
        phone.settle();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void inputSourcesListAutoPhoneAndUsbButHidePcbProducts() throws Exception {
        // Both inputs run at 48 kHz; the USB one is two-channel.
        Phone.microphone(file("mic.wav", wav(ramp(1000, 1), 1, 48000)));
        Phone.usbInput(file("usb.wav", wav(ramp(1000, 2), 2, 48000)), "Scarlett 2i2");
        JSONArray sources = call("inputSources", null).data().getJSONArray("sources");
        assertEquals(3, sources.length());
        assertEquals("auto", sources.getJSONObject(0).getString("id"));
        assertEquals("phone", sources.getJSONObject(1).getString("id"));
        // A USB source gets an id of usb: followed by digits and carries the device's product
        // name.
        assertTrue(sources.getJSONObject(2).getString("id").matches("usb:[0-9]+"));
        assertEquals("Scarlett 2i2", sources.getJSONObject(2).getString("productName"));

        // The USB input now reports another product name and drops out of the list, leaving auto
        // and phone, with auto still selected.
        Phone.usbInput(file("usb.wav", wav(ramp(1000, 2), 2, 48000)), "DigiDAQ receiver");
        JSObject listed = call("inputSources", null).data();
        assertEquals(2, listed.getJSONArray("sources").length());
        assertEquals("auto", listed.getString("selected"));
    }

    @Test public void startRecordsThePhoneMicUntilStopWithProgressAndANotification() throws Exception {
        short[] sound = ramp(16000, 1);
        Phone.microphone(file("mic.wav", wav(sound, 1, 16000)));
        // One second of mono at 16 kHz, requested on the phone microphone with the screen kept
        // awake; sent rather than called, since start waits for the microphone prompt.
        String starting = page.send("PhoneRecorder", "start", options("inputSource", "phone", "sampleRate", 16000, "keepScreenAwake", true));
        phone.answerPermissions(activity, true);
        JSObject started = page.await(starting, 10_000).data();
        assertTrue(started.getBoolean("recording"));
        assertTrue(keepsScreenOn());
        assertEquals(1, started.getInt("channels"));
        assertEquals(16000, started.getInt("sampleRate"));
        // Recording runs in RecorderService, which also shows the notification read below.
        assertNotNull(phone.service(RecorderService.class));
        Notification shown = recordingNotification();
        assertEquals("Fieldlab · Recording audio", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop recording", shown.actions[0].title.toString());

        // A second start during recording is refused.
        assertEquals("Recorder is busy", call("start", null).message());
        waitFor("progress", 2);
        JSObject progress = last("progress").data();
        assertTrue(progress.getBoolean("recording"));
        assertTrue(progress.getJSONArray("wave").length() > 0);
        assertTrue(call("status", null).data().getLong("samples") > 0);

        // The origin passed to stop comes back as lastStopOrigin.
        JSObject stopped = call("stop", options("origin", "test")).data();
        assertFalse(stopped.getBoolean("recording"));
        assertEquals("test", stopped.getString("lastStopOrigin"));
        // Service shutdown, notification removal and the cleared screen flag are checked only
        // after the stopped event.
        waitFor("stopped", 1);
        assertNull(phone.service(RecorderService.class));
        assertNull(recordingNotification());
        assertFalse(keepsScreenOn());
        short[] take = samples(stopped.getString("path"));
        assertEquals(stopped.getLong("samples"), take.length);
        // copyOf trims or zero-pads the sound to the take's length, so the take must match the
        // sound from its first sample.
        assertArrayEquals(java.util.Arrays.copyOf(sound, take.length), take);
    }

    @Test public void usbInputRecordsStereoTakeAndChannelsAfterTwoSecondsOfSettling() throws Exception {
        grantMicrophone();
        // Three seconds of stereo at 12 kHz, 36000 frames, which the USB input loops.
        short[] sound = ramp(12000 * 3, 2);
        Phone.usbInput(file("usb.wav", wav(sound, 2, 12000)), "Scarlett 2i2");
        long sent = System.currentTimeMillis();
        JSObject started = call("start", options("sampleRate", 12000)).data();
        // start returns only after the two-second settling, so the call itself takes at least 2000
        // ms.
        assertTrue(System.currentTimeMillis() - sent >= 2000);
        assertEquals(2, started.getInt("channels"));
        assertEquals("Scarlett 2i2 · USB stereo", started.getString("source"));
        waitFor("progress", 2);
        assertTrue(last("progress").data().getJSONArray("waveRight").length() > 0);
        JSObject stopped = call("stop", null).data();
        assertEquals(2, stopped.getJSONObject("metadata").getInt("channels"));

        short[] take = samples(stopped.getString("path"));
        short[] left = samples(stopped.getString("leftPath"));
        short[] right = samples(stopped.getString("rightPath"));
        assertEquals(stopped.getLong("samples"), left.length);
        assertEquals(2 * left.length, take.length);
        // Frame i of the take is frame (24000 + i) of the looping sound, wrapping at 36000: i = 0
        // reads left sample 24000, and i = 12000 reads frame 0.
        for (int i = 0; i < left.length; i++) {
            // The first two seconds (24000 frames) were dropped while the receiver settled.
            assertEquals(sound[(24000 + i) % 36000 * 2], take[2 * i]);
            assertEquals(take[2 * i], left[i]);
            assertEquals(take[2 * i + 1], right[i]);
        }
    }

    /** The microphone has heard four minutes more than real time: the recorder reads them at once. */
    private void fourMinutesLater() throws Exception {
        Object microphone = Shadow.extract(RecorderService.engine(activity).audio);
        long startedAt = ReflectionHelpers.getField(microphone, "startedAt");
        // 240,000,000,000 ns is 240 s, the four minutes of the comment above, so startedAt is
        // handled as a nanosecond time.
        ReflectionHelpers.setField(microphone, "startedAt", startedAt - 240_000_000_000L);
        // Polls status for up to 20 s until the recorder reports part 2.
        for (long end = System.currentTimeMillis() + 20_000; call("status", null).data().getInt("partNumber") < 2
                && System.currentTimeMillis() < end; ) phone.pause();
    }

    @Test public void aReadAcrossTheFourMinuteMarkGoesOnInTheNextPart() throws Exception {
        grantMicrophone();
        short[] sound = ramp(12000, 1);
        Phone.microphone(file("mic.wav", wav(sound, 1, 12000)));
        // One second of mono at 12 kHz, looping.
        assertTrue(call("start", options("inputSource", "phone", "sampleRate", 12000)).resolved());
        fourMinutesLater();
        JSObject stopped = call("stop", null).data();
        assertEquals(2, stopped.getInt("partNumber"));
        // Part 1 held 2,880,000 frames (240 loops of the sound), so part 2 starts at its first sample.
        short[] take = samples(stopped.getString("path"));
        for (int i = 0; i < take.length; i++) assertEquals(sound[i % 12000], take[i]);
    }

    @Test public void usbPartsGoOnWithoutAGapAndCountIdenticalFramesPerPart() throws Exception {
        grantMicrophone();
        short[] sound = new short[12000 * 2];
        // Sample i is i / 2, so both channels of frame n hold n and left always equals right.
        for (int i = 0; i < sound.length; i++) sound[i] = (short) (i / 2);
        Phone.usbInput(file("usb.wav", wav(sound, 2, 12000)), "Scarlett 2i2");
        assertTrue(call("start", options("sampleRate", 12000)).resolved());
        fourMinutesLater();
        JSObject stopped = call("stop", null).data();
        assertEquals(2, stopped.getInt("partNumber"));
        // Identical channels give an identical-sample fraction of exactly 1.0.
        assertEquals(1.0, stopped.getDouble("identicalSampleFraction"), 0);
        // Two seconds settled and 2,880,000 frames in part 1: part 2 starts at the sound's first frame.
        short[] left = samples(stopped.getString("leftPath"));
        // Both the 24000 settled frames and the 2,880,000 frames of part 1 are whole multiples of
        // 12000, so left sample i is i % 12000.
        for (int i = 0; i < left.length; i++) assertEquals(i % 12000, left[i]);
    }

    @Test public void notificationStopHaltsOnlyItsOwnSession() throws Exception {
        grantMicrophone();
        Phone.microphone(file("mic.wav", wav(ramp(16000, 1), 1, 16000)));
        JSObject phoneMic = options("inputSource", "phone", "sampleRate", 16000);
        assertTrue(call("start", phoneMic).resolved());
        // Copies the stop intent behind the first session's notification action so it can be
        // replayed against a later session.
        Intent first = new Intent(shadowOf(recordingNotification().actions[0].actionIntent).getSavedIntent());
        phone.tap("Stop recording");
        waitFor("stopped", 1);
        assertNull(phone.service(RecorderService.class));

        assertTrue(call("start", phoneMic).resolved());
        // Replaying the old session's stop intent while a new session records must leave that
        // session recording with its notification.
        activity.startService(first);
        phone.pause();
        assertTrue(call("status", null).data().getBoolean("recording"));
        assertNotNull(recordingNotification());
        phone.tap("Stop recording");
        // Two stopped events in all, one for each session.
        waitFor("stopped", 2);
        assertFalse(call("status", null).data().getBoolean("recording"));
        assertNull(phone.service(RecorderService.class));
        assertNull(recordingNotification());
    }

    @Test public void startRefusesOtherRatesAndPcbInputsWithoutPro() throws Exception {
        grantMicrophone();
        Phone.microphone(file("mic.wav", wav(ramp(1000, 1), 1, 48000)));
        Phone.usbInput(file("usb.wav", wav(ramp(1000, 2), 2, 48000)), "Scarlett 2i2");
        // The third listed source is the USB input, with an id of usb: plus digits.
        String usb = call("inputSources", null).data().getJSONArray("sources").getJSONObject(2).getString("id");
        assertEquals("Choose 12, 16, 24 or 48 kHz", refused(options("inputSource", "phone", "sampleRate", 22050)));
        assertEquals("Choose 12, 16, 24 or 48 kHz", refused(options("inputSource", usb, "sampleRate", 8000)));
        // The same device number behind a pcb: prefix; substring(4) drops the usb: part.
        assertEquals("PCB recording requires Recorder Pro.", refused(options("inputSource", "pcb:" + usb.substring(4))));
        // None of the refusals left a session running.
        assertFalse(call("status", null).data().getBoolean("recording"));
    }

    @Test public void startRejectsWhenTheMicrophoneIsDenied() {
        String denied = page.send("PhoneRecorder", "start", null);
        phone.answerPermissions(activity, false);
        assertEquals("Microphone permission denied", page.await(denied, 10_000).message());
    }

    @Test public void inputCheckStreamsEventsMonitorsOnHeadphonesAndEnds() throws Exception {
        grantMicrophone();
        Phone.microphone(file("mic.wav", wav(ramp(4800, 1), 1, 48000)));
        // Monitoring is refused before any input check runs.
        assertEquals("Start Live View first", call("setInputCheckMonitor", options("enabled", true)).message());
        // The token passed here comes back on each inputCheck event as previewToken.
        JSObject ready = call("startInputCheck", options("inputSource", "phone", "token", "t1")).data();
        assertEquals(1, ready.getInt("channels"));
        assertEquals(48000, ready.getInt("sampleRate"));
        waitFor("inputCheck", 2);
        JSObject progress = last("inputCheck").data();
        assertEquals("t1", progress.getString("previewToken"));
        assertTrue(progress.getJSONArray("wave").length() > 0);

        // With the check running, monitoring still needs headphones.
        assertEquals("Connect headphones first", call("setInputCheckMonitor", options("enabled", true)).message());
        Phone.headphones(true);
        assertTrue(call("setInputCheckMonitor", options("enabled", true)).resolved());
        assertTrue(call("stopInputCheck", null).resolved());
        // Stopping the check posts a final inputCheck event marked ended, with a reason.
        JSObject ended = last("inputCheck").data();
        assertTrue(ended.getBoolean("ended"));
        assertEquals("Input check stopped", ended.getString("reason"));
    }

    @Test public void recordingMonitorPlaysToHeadphonesAndStopsWhenTheyArePulled() throws Exception {
        grantMicrophone();
        Phone.microphone(file("mic.wav", wav(ramp(16000, 1), 1, 16000)));
        java.util.concurrent.atomic.AtomicInteger heard = new java.util.concurrent.atomic.AtomicInteger();
        // Counts the bytes written to any audio track, which is how the test hears the monitor
        // output.
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> heard.addAndGet(bytes.length));
        assertFalse(call("headphoneStatus", null).data().getBoolean("connected"));
        // Monitoring needs a running recording first, and then headphones.
        assertEquals("Start recording first", call("setRecordingMonitor", options("enabled", true)).message());
        assertTrue(call("start", options("inputSource", "phone", "sampleRate", 16000)).resolved());
        assertEquals("Connect headphones first", call("setRecordingMonitor", options("enabled", true)).message());

        Phone.headphones(true);
        phone.settle();
        // Plugging headphones in emits headphoneOutputChanged with connected true.
        assertTrue(last("headphoneOutputChanged").data().getBoolean("connected"));
        JSObject status = call("headphoneStatus", null).data();
        assertTrue(status.getBoolean("connected"));
        assertEquals(1, status.getJSONArray("devices").length());
        assertTrue(call("setRecordingMonitor", options("enabled", true)).data().getBoolean("monitoring"));
        // Polls for up to five seconds until some audio has reached a track.
        for (long end = System.currentTimeMillis() + 5000; heard.get() == 0 && System.currentTimeMillis() < end; ) phone.pause();
        assertTrue(heard.get() > 0);

        Phone.headphones(false);
        phone.settle();
        // Pulling the headphones emits a change marked removed and switches monitoring off, while
        // the recording itself still stops normally.
        assertTrue(last("headphoneOutputChanged").data().getBoolean("removed"));
        assertFalse(call("status", null).data().getBoolean("monitoring"));
        assertTrue(call("stop", null).resolved());
    }
}
