package com.oblanix.gen3r8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import console.Page;
import console.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhoneRecorderTest {
    private final Phone phone = new Phone();
    private MainActivity activity;
    private Page page;

    /** The engine is process-wide: each test starts from none, on its own application. */
    static void freshEngine() throws Exception {
        for (String name : new String[] {"shared", "pending", "serviceAlive"}) {
            Field field = RecorderService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("serviceAlive") ? false : null);
        }
    }

    @Before public void open() throws Exception {
        freshEngine();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge(), phone, null);
    }

    private Page.Answer call(String method, JSObject options) {
        return page.call("PhoneRecorder", method, options);
    }

    static byte[] monoWav(int rate, int frames) {
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(PcmWav.header(frames * 2L, rate));
        for (int i = 0; i < frames; i++) wav.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        return wav.array();
    }

    private static JSObject data(byte[] wav) {
        return new JSObject().put("data", Base64.encodeToString(wav, Base64.NO_WRAP));
    }

    @Test public void importedWavBecomesTheTakeAndSaveWritesItWhereThePickerSays() throws Exception {
        byte[] wav = monoWav(16000, 8000);
        JSObject take = call("importWav", data(wav)).data();
        assertEquals(8000, take.getLong("samples"));
        assertEquals(16000, take.getInt("sampleRate"));
        assertEquals("Video microphone stream", take.getString("source"));
        File current = new File(activity.getNoBackupFilesDir(), "recor-current.wav");
        assertArrayEquals(wav, Files.readAllBytes(current.toPath()));

        byte[] stereo = wav.clone();
        stereo[22] = 2;
        assertEquals("Cannot retain camera audio: Invalid mono PCM WAV", call("importWav", data(stereo)).message());

        File chosen = new File(activity.getCacheDir(), "chosen.wav");
        String saving = page.send("PhoneRecorder", "save", null);
        // The recorder is busy while the picker is open.
        assertEquals("Recorder is busy", call("start", null).message());
        Intent picker = phone.answerPicker(activity, Uri.fromFile(chosen));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertTrue(picker.getStringExtra(Intent.EXTRA_TITLE).matches("MEQ-REC0R-[0-9]{8}-[0-9]{6}\\.wav"));
        assertTrue(page.await(saving, 10_000).data().getBoolean("saved"));
        assertArrayEquals(wav, Files.readAllBytes(chosen.toPath()));

        String cancelled = page.send("PhoneRecorder", "save", null);
        phone.answerPicker(activity, null);
        assertFalse(page.await(cancelled, 10_000).data().getBoolean("saved"));
    }

    @Test public void startAsksForTheMicrophoneAndRejectsWhenDenied() throws Exception {
        String denied = page.send("PhoneRecorder", "start", null);
        phone.answerPermissions(activity, false);
        assertEquals("Microphone permission denied", page.await(denied, 10_000).message());

        open(); // Android answers a second dialog of the same activity at once, unasked.
        // Granted, the start goes on: a "pcb:" input is refused while pro access is off.
        String granted = page.send("PhoneRecorder", "start", new JSObject().put("inputSource", "pcb:7"));
        phone.answerPermissions(activity, true);
        assertEquals("PCB recording requires Recorder Pro.", page.await(granted, 10_000).message());
    }

    @Test public void notificationControlsSettingsAndScreenAwake() throws Exception {
        String asked = page.send("PhoneRecorder", "requestRecordingControls", null);
        phone.answerPermissions(activity, true);
        JSObject granted = page.await(asked, 10_000).data();
        assertTrue(granted.getBoolean("enabled"));
        assertFalse(granted.getBoolean("settingsRequired"));
        assertTrue(call("requestRecordingControls", null).data().getBoolean("settingsRequired"));

        assertTrue(call("openNotificationSettings", null).resolved());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        call("setCaptureScreenAwake", new JSObject().put("enabled", true));
        assertTrue(keepsScreenOn());
        call("setCaptureScreenAwake", new JSObject().put("enabled", false));
        assertFalse(keepsScreenOn());
    }

    private boolean keepsScreenOn() {
        phone.settle();
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
