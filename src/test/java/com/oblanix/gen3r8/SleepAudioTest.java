/*
 * Drives the SleepAudio plugin through Page calls under Robolectric. It checks the playback
 * service, the MediaPlayers it creates, the files kept under the no-backup sleep-audio folder and
 * the status reported. Each test starts playback with play, whose main track is always a
 * two-second silent WAV. Time is then moved with pass, so volume changes, fades and the sleep
 * timer run on the paused main looper instead of in real time.
 */
package com.oblanix.gen3r8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.getcapacitor.JSObject;

import console.MediaFiles;
import console.Page;
import console.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepAudioTest {
    private final Phone phone = new Phone();
    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;
    private Page page;

    /** Playback left running would carry its status into later tests. */
    @After public void close() {
        page.call("SleepAudio", "stop", null);
    }

    @Before public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(activity.getBridge(), phone, null);
        MediaFiles.install(activity);
        // Records each player as it is created, so indexes follow creation order. In the first
        // test, index 0 is the main track and 1 the local one. The local track's volume of 0.15 is
        // its localVolume 0.5 times the main volume 0.3.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Builds a Base64 WAV of silence. The header declares 16,000 data bytes per second at 8000,
     * and copyOf zero-fills past the 44-byte header up to that length. So wav(2) is 32,044 bytes,
     * which the first test reads back as a 2000 ms track.
     */
    private static String wav(int seconds) {
        return Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(PcmWav.header(16_000L * seconds, 8000), 44 + 16_000 * seconds));
    }

    private Page.Answer call(String method, JSObject options) {
        return page.call("SleepAudio", method, options);
    }

    /**
     * A missing folder lists as null and counts here as no files, so tests can assert zero once
     * playback has ended.
     */
    private File[] kept() {
        File[] files = new File(activity.getNoBackupFilesDir(), "sleep-audio").listFiles();
        return files == null ? new File[0] : files;
    }

    private void play(JSObject options) {
        // The main track is always the silent two-second WAV, put over any data the options held,
        // and start must resolve before the test goes on.
        assertTrue(call("start", options.put("data", wav(2))).resolved());
        phone.settle();
    }

    private void pass(long millis) {
        // Advances Robolectric's clock by millis on the paused main looper, so work the plugin
        // posted for that span runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        phone.settle();
    }

    @Test public void startPlaysInTheForegroundAndStopReleasesEverything() throws Exception {
        play(new JSObject().put("volume", 0.3).put("localData", wav(1)).put("localVolume", 0.5).put("localLoop", true));
        SleepAudioService service = (SleepAudioService) phone.service(SleepAudioService.class);
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.getForegroundServiceType());
        assertEquals(2, kept().length);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertEquals(2000, shadowOf(players.get(0)).getMediaInfo().duration);
        assertTrue(players.get(0).isLooping() && players.get(1).isLooping());
        assertEquals(0.15f, shadowOf(players.get(1)).getLeftVolume(), 1e-6);
        JSObject status = call("status", null).data();
        assertTrue(status.getBoolean("playing"));
        assertEquals("Playing", status.getString("reason"));

        assertTrue(call("configure", new JSObject().put("volume", 0.9)).resolved());
        pass(250);
        // Volumes are held to a range: a request of 0.9 plays at 0.5, and below, -1 plays at 0.
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
        call("configure", new JSObject().put("volume", -1));
        pass(250);
        assertEquals(0f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);

        assertTrue(call("stop", null).resolved());
        phone.settle();
        assertNull(phone.service(SleepAudioService.class));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        assertArrayEquals(new File[0], kept());
        assertFalse(call("status", null).data().getBoolean("playing"));
    }

    @Test public void timerFadesOverTheLastTenSecondsAndStops() throws Exception {
        play(new JSObject());
        // A one-minute timer at volume 0.4 fades over its last ten seconds. At 50 s the volume is
        // still 0.4. At 55 s it is 0.4 × 5/10 = 0.2. At 60 s the service stops with the reason
        // Timer completed.
        call("configure", new JSObject().put("minutes", 1).put("volume", 0.4));
        pass(50_000);
        assertEquals(0.4f, shadowOf(players.get(0)).getLeftVolume(), 1e-6);
        // Configure without minutes keeps the timer.
        call("configure", new JSObject().put("volume", 0.4));
        pass(5_000);
        assertEquals(0.2f, shadowOf(players.get(0)).getLeftVolume(), 0.01);
        pass(5_000);
        assertNull(phone.service(SleepAudioService.class));
        assertEquals("Timer completed", call("status", null).data().getString("reason"));
        assertEquals(0, kept().length);

        // Minutes of 0 clears the timer.
        play(new JSObject());
        call("configure", new JSObject().put("minutes", 1));
        call("configure", new JSObject().put("minutes", 0));
        pass(61_000);
        assertNotNull(phone.service(SleepAudioService.class));
        // After 61 s the cleared timer has not fired. players.get(1) is the main track of this
        // second start, playing at 0.35, the volume used when neither start nor configure gives
        // one.
        assertEquals(0.35f, shadowOf(players.get(1)).getLeftVolume(), 1e-6);
    }

    @Test public void notificationStopEndsPlayback() throws Exception {
        play(new JSObject());
        Notification notification = shadowOf(phone.service(SleepAudioService.class)).getLastForegroundNotification();
        // Sending the first action's PendingIntent has the same effect as a tap on Stop in the
        // foreground notification.
        assertEquals("Stop", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        phone.settle();
        assertNull(phone.service(SleepAudioService.class));
        assertEquals("Stopped from notification", call("status", null).data().getString("reason"));
        assertEquals(0, kept().length);
    }

    @Test public void refusalsAndFailures() throws Exception {
        Page.Answer notWav = call("start", new JSObject().put("data", Base64.getEncoder().encodeToString(new byte[64])));
        // Sixty-four zero bytes are not a WAV, so start rejects before any file is kept.
        assertEquals("Cannot prepare background soundscape", notWav.message());
        assertEquals(0, kept().length);

        // Configure with nothing playing stops the service it started.
        call("configure", new JSObject().put("volume", 0.2));
        assertNull(phone.service(SleepAudioService.class));

        // A local track the phone cannot decode ends playback.
        play(new JSObject().put("localData", Base64.getEncoder().encodeToString(new byte[100])));
        // Ten milliseconds of looper time let the failure of the undecodable local track reach the
        // service, which then stops with the reason checked below.
        pass(10);
        assertNull(phone.service(SleepAudioService.class));
        JSObject status = call("status", null).data();
        assertFalse(status.getBoolean("playing"));
        assertEquals("Local audio playback failed", status.getString("reason"));
        assertEquals(0, kept().length);

        // Audio focus refused (a phone call) ends playback before it starts, and no file stays.
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        play(new JSObject().put("localData", wav(1)));
        assertNull(phone.service(SleepAudioService.class));
        assertEquals("Audio output is busy", call("status", null).data().getString("reason"));
        assertEquals(0, kept().length);
    }
}
