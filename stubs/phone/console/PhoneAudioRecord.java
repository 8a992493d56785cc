/*
 * The stand-in phone's audio inputs: takes the place of Robolectric's AudioRecord shadow, which
 * reports no route. A record is routed to its preferred device while that device is connected,
 * otherwise to a USB input when one is connected, else to the built-in microphone, as a phone's
 * audio policy does. What it reads is the sound of the device it is routed to (a WAV file, played
 * in a loop), delivered at the record's rate in real time: a blocking read returns once its last
 * frame has been heard.
 */
package console;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

@Implements(AudioRecord.class)
public class PhoneAudioRecord {
    /** A 16-bit PCM sound: interleaved samples, channel count and rate. */
    record Sound(short[] samples, int channels, int rate) {
        static Sound load(File wav, int channels) throws IOException {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
                javax.sound.sampled.AudioFormat format = in.getFormat();
                if (format.getEncoding() != javax.sound.sampled.AudioFormat.Encoding.PCM_SIGNED
                        || format.getSampleSizeInBits() != 16 || format.getChannels() != channels) {
                    throw new IOException(wav + " is not a " + (channels == 1 ? "mono" : "stereo") + " 16-bit PCM WAV");
                }
                byte[] bytes = in.readAllBytes();
                if (bytes.length < 2 * channels) throw new IOException(wav + " holds no sound");
                short[] samples = new short[bytes.length / 2 / channels * channels];
                ByteBuffer.wrap(bytes).order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(samples);
                return new Sound(samples, channels, Math.round(format.getSampleRate()));
            } catch (UnsupportedAudioFileException e) {
                throw new IOException(wav + " is not a WAV file", e);
            }
        }
    }

    /** The sound each connected input device hears, by device id. */
    private static final Map<Integer, Sound> sounds = new ConcurrentHashMap<>();

    @RealObject private AudioRecord record;
    private volatile boolean recording;
    private long startedAt;
    private long frames;

    static void hear(AudioDeviceInfo device, Sound sound) {
        sounds.put(device.getId(), sound);
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        // 20 ms of 16-bit frames.
        return audioFormat == AudioFormat.ENCODING_PCM_16BIT ? sampleRate / 50 * channelCount * 2 : AudioRecord.ERROR_BAD_VALUE;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        // setPreferredDevice keeps the device; getRoutedDevice follows it while it is connected.
        return true;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() {
        return Phone.route(record.getPreferredDevice(), AudioManager.GET_DEVICES_INPUTS,
                AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_BUILTIN_MIC);
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        startedAt = System.nanoTime();
        frames = 0;
        recording = true;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected void native_stop() {
        recording = false;
    }

    @Implementation
    protected int native_read_in_short_array(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isReadBlocking) {
        int channels = record.getChannelCount();
        long rate = record.getSampleRate();
        long wanted = sizeInShorts / channels;
        while (recording) {
            long heard = (System.nanoTime() - startedAt) * rate / 1_000_000_000L - frames;
            if (heard >= wanted || !isReadBlocking) {
                wanted = Math.min(wanted, heard);
                break;
            }
            LockSupport.parkNanos((wanted - heard) * 1_000_000_000L / rate);
        }
        // A read that stop() ends early returns nothing.
        if (!recording) return 0;
        AudioDeviceInfo route = getRoutedDevice();
        Sound sound = route == null ? null : sounds.get(route.getId());
        if (sound == null) return AudioRecord.ERROR_DEAD_OBJECT;
        short[] samples = sound.samples();
        int soundFrames = samples.length / sound.channels();
        for (int i = 0; i < wanted; i++, frames++) {
            int at = (int) (frames * sound.rate() / rate % soundFrames) * sound.channels();
            for (int c = 0; c < channels; c++) {
                // A mono record of a stereo input hears both channels mixed; a stereo record of a
                // mono input hears it on both.
                audioData[offsetInShorts + i * channels + c] = sound.channels() == channels ? samples[at + c]
                        : channels == 1 ? (short) ((samples[at] + samples[at + 1]) / 2) : samples[at];
            }
        }
        return (int) wanted * channels;
    }
}
