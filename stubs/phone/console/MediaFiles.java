/*
 * The stand-in phone's media decoder. Robolectric's MediaPlayer shadow plays only data sources it
 * has been told about; this tells it each file of the app's data folder when a player opens it:
 * its length read from the file by Java Sound (WAV, AIFF, AU), so it plays for that long and
 * loops or completes at its end. A file Java Sound cannot read fails at once through the error
 * listener (MEDIA_ERROR_UNSUPPORTED), as a phone's player does with audio it cannot decode.
 */
package console;

import android.content.Context;
import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class MediaFiles {
    private MediaFiles() {}

    /** From now on players opening a file under the app's data folder learn it from the file. */
    public static void install(Context context) {
        File root = context.getDataDir();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File file = find(root, source);
            return file == null ? null : info(file);
        });
    }

    private static File find(File folder, DataSource source) {
        File[] files = folder.listFiles();
        if (files == null) return null;
        for (File file : files) {
            File found = file.isDirectory() ? find(file, source)
                    : DataSource.toDataSource(file.getAbsolutePath()).equals(source) ? file : null;
            if (found != null) return found;
        }
        return null;
    }

    private static ShadowMediaPlayer.MediaInfo info(File file) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo();
        info.events.clear();
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(file)) {
            info.duration = (int) Math.max(1, Math.round(audio.getFrameLength() * 1000.0 / audio.getFormat().getFrameRate()));
            info.scheduleEventAtOffset(info.duration, MediaFiles::end);
        } catch (Exception unreadable) {
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
        }
        return info;
    }

    // The end of the file. Robolectric's own end event restarts a looping player from inside the
    // event and then schedules the next event again, so each pass doubles them; here the restart
    // is posted, and the player goes on from 0 with one event pending.
    private static void end(MediaPlayer player, ShadowMediaPlayer shadow) {
        shadow.doStop();
        if (!player.isLooping()) {
            shadow.invokeCompletionListener();
            return;
        }
        shadow.setCurrentPosition(0);
        shadow.getHandler().post(() -> {
            if (shadow.getState() == ShadowMediaPlayer.State.STARTED) shadow.doStart();
        });
    }
}
