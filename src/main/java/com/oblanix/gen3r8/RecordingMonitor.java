/*
 * Opens a headphone-only live monitor. open picks an output device, builds a mono 16-bit streaming
 * AudioTrack pinned to it, and wraps it in a PcmMonitorPump sink. Each write rechecks where the
 * track is actually routed, so playback never falls back to the speaker: a non-headphone route
 * throws, and a missing route mutes output and throws after two seconds. The track starts muted
 * and is unmuted only by a write that sees a headphone route.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

final class RecordingMonitor
{
    /**
     * Counts wired, Bluetooth, USB and BLE headset outputs as headphones; the USB headset and BLE
     * types are checked only on API levels that define them.
     */
    static boolean headphones(AudioDeviceInfo device)
    {
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                || (Build.VERSION.SDK_INT >= 26
                && type == AudioDeviceInfo.TYPE_USB_HEADSET)
                || (Build.VERSION.SDK_INT >= 31
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    static PcmMonitorPump open(Context context, int sampleRate,
                               PcmMonitorPump.Failure failure)
    {
        AudioManager audio = (AudioManager)
                context.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo selected = null;
        // Preference order: a wired headset, wired headphones or USB headset wins immediately and
        // ends the scan; otherwise the last A2DP device, otherwise the first other match. SCO
        // outputs are never chosen.
        for (AudioDeviceInfo device : audio.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS))
        {
            if (!headphones(device)
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            {
                continue;
            }
            if (selected == null
                    || device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            {
                selected = device;
            }
            if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || (Build.VERSION.SDK_INT >= 26
                    && device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET))
            {
                selected = device;
                break;
            }
        }
        if (selected == null)
        {
            throw new IllegalStateException("Connect headphones first");
        }
        int minimum = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException("Headphone sample rate unavailable");
        // At least 20 ms of 16-bit mono audio: 48000 Hz gives 48000 / 50 * 2 = 1920 bytes, used
        // when larger than the system minimum.
        int buffer = Math.max(minimum, sampleRate / 50 * 2);
        AudioTrack.Builder builder = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(sampleRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(buffer);
        // Low-latency mode exists only from API 26.
        if (Build.VERSION.SDK_INT >= 26)
        {
            builder.setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY);
        }
        AudioTrack track = builder.build();
        try
        {
            // A track that failed to initialise or cannot be pinned to the chosen device is
            // rejected, and the catch below releases it.
            if (track.getState() != AudioTrack.STATE_INITIALIZED
                    || !track.setPreferredDevice(selected))
            {
                throw new IllegalStateException("Cannot select headphone output");
            }
            // Muted until the first write confirms a headphone route.
            track.setVolume(0f);
            track.play();
            return new PcmMonitorPump(new PcmMonitorPump.Sink()
            {
                // Time the route went missing, or 0 while a route exists.
                long routeLossSince = 0;

                @Override
                public int write(short[] pcm, int off, int len)
                {
                    // Routing is checked on every write because headphones can disconnect at any
                    // moment.
                    AudioDeviceInfo routed = track.getRoutedDevice();
                    if (routed != null && !headphones(routed))
                    {
                        throw new IllegalStateException("Headphones disconnected");
                    }
                    if (routed == null)
                    {
                        // Stay muted while the route is missing; give up after two seconds
                        long now = SystemClock.elapsedRealtime();
                        if (routeLossSince == 0) routeLossSince = now;
                        if (now - routeLossSince > 2_000)
                        {
                            throw new IllegalStateException("Headphone route unavailable");
                        }
                        track.setVolume(0f);
                    }
                    else
                    {
                        routeLossSince = 0;
                        track.setVolume(1f);
                    }
                    // Non-blocking, so the return value may be less than len and the caller must
                    // handle the short count.
                    return track.write(pcm, off, len,
                            AudioTrack.WRITE_NON_BLOCKING);
                }

                @Override
                public void mute()
                {
                    try { track.setVolume(0f); } catch (Exception ignored) { }
                }

                @Override
                public void close()
                {
                    // Pause and flush errors are ignored so release always runs.
                    try
                    {
                        track.pause();
                        track.flush();
                    } catch (Exception ignored) { }
                    track.release();
                }
            }, failure);
        } catch (Exception e)
        {
            // Any failure after build releases the track before rethrowing, so the AudioTrack is
            // not left open.
            track.release();
            throw e;
        }
    }
}
