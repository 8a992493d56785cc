/*
 * Foreground media service that loops a soundscape WAV, optionally mixed with a second recording.
 * Playback ends on a stop intent, a media-session pause or stop, audio focus loss, headphone
 * unplugging, a player error or the end of the sleep timer. Every such path calls stopSelf, and
 * onDestroy then runs release, which frees the players, audio focus and media session and deletes
 * both files handed over by the plugin. A main-thread tick fades the volume over the final ten
 * seconds. The static playing and reason fields publish the current state to other components in
 * the process.
 */
package com.oblanix.gen3r8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

public final class SleepAudioService extends Service {
    /**
     * Set true only after the main player has prepared and started; release sets it back to false.
     */
    static volatile boolean playing;
    /**
     * Each stop path overwrites this before calling stopSelf, so the last cause is still readable
     * after onDestroy.
     */
    static volatile String reason = "Stopped";
    private MediaPlayer player, localPlayer;
    private MediaSession session;
    private AudioManager manager;
    private AudioFocusRequest focus;
    private File file, localFile;
    /**
     * elapsedRealtime deadline of the sleep timer, or 0 for no timer.
     */
    private long ends;
    /**
     * volume is clamped to 0..0.5; localVolume is a 0..1 share of it for the second player.
     */
    private float volume = .35f, localVolume;
    private final Handler clock = new Handler(Looper.getMainLooper());

    @Override public void onCreate() {
        super.onCreate();
        manager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("meq-sleep", "Soundscape playback", NotificationManager.IMPORTANCE_LOW));
        // Unregistered again in onDestroy.
        ContextCompat.registerReceiver(this, noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override public int onStartCommand(Intent intent, int flags, int start) {
        // The intent is null when the system restarts the service, and then there is nothing to
        // play.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if ("stop".equals(intent.getAction())) { reason = "Stopped from notification"; stopSelf(); return START_NOT_STICKY; }
        if ("configure".equals(intent.getAction())) {
            // The current volume is the default, and the tick applies a new value to the players
            // within 250 ms.
            volume = Math.max(0f, Math.min(.5f, intent.getFloatExtra("volume", volume)));
            var minutes = intent.getIntExtra("minutes", 0);
            if (intent.getBooleanExtra("resetTimer", false))
                ends = minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60_000L : 0L;
            // With no player there is nothing to configure, so the service does not stay running.
            if (player == null) stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // Any current playback is torn down first, but a timer set by an earlier configure
            // carries over to the new soundscape.
            var preserve = ends; release(); ends = preserve; reason = "Preparing";
            session = new MediaSession(this, "LYZ3R ROOM SL33P");
            // Pause is handled the same as stop, so media buttons end playback.
            session.setCallback(new MediaSession.Callback() {
                @Override public void onPause() { reason = "Paused from media control"; stopSelf(); }
                @Override public void onStop() { reason = "Stopped from media control"; stopSelf(); }
            });
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
                    .setState(PlaybackState.STATE_PLAYING, 0, 1).build());
            session.setActive(true);
            // The notification's Stop action sends the "stop" action back to onStartCommand.
            var stop = PendingIntent.getService(this, 0, new Intent(this, SleepAudioService.class).setAction("stop"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            var builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "meq-sleep") : new Notification.Builder(this);
            var notification = builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle("SL33P soundscape")
                    .setContentText("Playing locally · Stop to end playback").setVisibility(Notification.VISIBILITY_PUBLIC).setOngoing(true)
                    .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Stop", stop).build())
                    .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0))
                    .build();
            // startForegroundService requires the service to call startForeground promptly; on API
            // 29 and later the notification is also tied to the media playback type.
            ServiceCompat.startForeground(this, 4102, notification,
                    Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK : 0);
            var attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            if (Build.VERSION.SDK_INT >= 26) {
                // Negative focus changes are losses, including transient ones, and each one ends
                // playback instead of pausing it.
                focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attributes)
                        .setOnAudioFocusChangeListener(change -> { if (change < 0) { reason = "Audio interrupted · press Play to resume"; stopSelf(); } }).build();
                // A refused focus request aborts startup through the catch block, and its message
                // becomes the reason.
                if (manager.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IOException("Audio output is busy");
            } else if (manager.requestAudioFocus(legacyFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IOException("Audio output is busy");
            file = new File(intent.getStringExtra("path"));
            volume = Math.max(0f, Math.min(.5f, intent.getFloatExtra("volume", .35f)));
            player = new MediaPlayer();
            player.setAudioAttributes(attributes); player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(file.getAbsolutePath());
            player.setLooping(true);
            player.setOnPreparedListener(mediaPlayer -> {
                // Ignores a prepared callback from a player that is no longer the current one.
                if (player != mediaPlayer) return;
                // The timer tick starts only once sound is actually playing.
                mediaPlayer.start(); playing = true; reason = "Playing"; clock.post(tick);
            });
            player.prepareAsync();
            // Set right after the async prepare call; once running, the tick overwrites it with
            // the faded value every 250 ms.
            player.setVolume(volume, volume);
            player.setOnErrorListener((media, what, extra) -> { reason = "Playback failed"; stopSelf(); return true; });
            if (intent.getStringExtra("localPath") != null) {
                localFile = new File(intent.getStringExtra("localPath"));
                localVolume = Math.max(0f, Math.min(1f, intent.getFloatExtra("localVolume", 0f)));
                localPlayer = new MediaPlayer(); localPlayer.setAudioAttributes(attributes);
                localPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
                localPlayer.setDataSource(localFile.getAbsolutePath());
                // The second recording loops only if asked; otherwise it plays once while the
                // soundscape keeps looping.
                localPlayer.setLooping(intent.getBooleanExtra("localLoop", false));
                // Starts independently of the main player and does not change playing.
                localPlayer.setOnPreparedListener(mediaPlayer -> { if (localPlayer == mediaPlayer) mediaPlayer.start(); });
                localPlayer.prepareAsync();
                // For example, volume 0.35 and localVolume 0.5 play the second recording at 0.175.
                localPlayer.setVolume(volume * localVolume, volume * localVolume);
                localPlayer.setOnErrorListener((media, what, extra) -> { reason = "Local audio playback failed"; stopSelf(); return true; });
            }
        } catch (Exception e) {
            // The exception message becomes the status; stopSelf leads to onDestroy, which
            // releases everything. Files not yet handed to a player are deleted here.
            reason = e.getMessage(); stopSelf();
            for (var path : new String[]{intent.getStringExtra("path"), intent.getStringExtra("localPath")})
                if (path != null) new File(path).delete();
        }
        return START_NOT_STICKY;
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            // With no timer, remaining is Long.MAX_VALUE, so the fade stays at volume.
            long remaining = ends == 0 ? Long.MAX_VALUE : ends - SystemClock.elapsedRealtime();
            if (remaining <= 0) { reason = "Timer completed"; stopSelf(); return; }
            // Fade out over the last ten seconds before the timer ends.
            var fade = volume * Math.min(1f, remaining / 10_000f);
            player.setVolume(fade, fade);
            if (localPlayer != null) localPlayer.setVolume(localVolume * fade, localVolume * fade);
            // Reposts itself every 250 ms until release removes all callbacks from this handler.
            clock.postDelayed(this, 250);
        }
    };

    private void release() {
        // Also runs at the start of each play request, so it frees only playback state and leaves
        // ends alone.
        clock.removeCallbacksAndMessages(null); playing = false;
        if (localPlayer != null) { localPlayer.release(); localPlayer = null; }
        if (localFile != null) { localFile.delete(); localFile = null; }
        if (player != null) { player.release(); player = null; }
        // When the API 26 request object exists it is abandoned; otherwise the legacy listener is
        // abandoned.
        if (Build.VERSION.SDK_INT >= 26 && focus != null) { manager.abandonAudioFocusRequest(focus); focus = null; }
        else if (manager != null) manager.abandonAudioFocus(legacyFocus);
        if (session != null) { session.release(); session = null; }
        if (file != null) { file.delete(); file = null; }
    }

    private final AudioManager.OnAudioFocusChangeListener legacyFocus = change -> { if (change < 0) { reason = "Audio interrupted"; stopSelf(); } };
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { reason = "Headphones disconnected"; stopSelf(); } };
    /**
     * An error while unregistering is swallowed so that super.onDestroy still runs.
     */
    @Override public void onDestroy() { release(); try { unregisterReceiver(noisy); } catch (Exception ignored) {} super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }
}
