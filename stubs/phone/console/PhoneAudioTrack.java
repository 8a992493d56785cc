/*
 * The stand-in phone's audio outputs: Robolectric's AudioTrack shadow (which takes what is
 * written and hands it to its data listeners), plus what it leaves undone. setPreferredDevice is
 * honoured, 16-bit samples written as shorts are taken, and the track reports its route as a
 * phone does: the preferred device while it is connected, else wired headphones when plugged in,
 * else the built-in speaker.
 */
package console;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class PhoneAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;

    @Implementation
    protected boolean native_setOutputDevice(int deviceId) {
        // setPreferredDevice keeps the device; getRoutedDevice follows it while it is connected.
        return true;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        byte[] bytes = new byte[sizeInShorts * 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
        return written < 0 ? written : written / 2;
    }

    @Override
    @Implementation
    protected AudioDeviceInfo getRoutedDevice() {
        return Phone.route(track.getPreferredDevice(), AudioManager.GET_DEVICES_OUTPUTS,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }
}
