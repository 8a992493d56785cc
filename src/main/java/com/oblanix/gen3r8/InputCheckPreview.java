/*
 * Runs a live input check: it opens an AudioRecord on a chosen input at 48 kHz, 16-bit, reads it
 * on a background thread for up to 300 seconds of audio, and about every 100 ms sends levels, clip
 * times, waveform points and analysis PCM to a listener. start() stops any earlier session, then
 * opens and checks the recorder and hands it to the worker thread. The worker resolves the
 * completion once the first usable chunk arrives, and its finally block sends an "ended" event.
 * stop() and setMonitoring share the volatile running, audio and monitor fields with that thread,
 * and every method here is synchronized on the instance.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class InputCheckPreview {
    /**
     * Set by setMonitoring and cleared by stopMonitor or the worker's cleanup; the worker reads it
     * once per chunk, so a change takes effect on the next chunk.
     */
    private volatile PcmMonitorPump monitor;

    /**
     * True from startRecording until stop() or the worker's cleanup clears it; the read loop exits
     * when it turns false.
     */
    private volatile boolean running;
    private volatile AudioRecord audio;
    private Thread worker;
    /**
     * Copied by setMonitoring when a monitor opens, so monitor errors are tagged with the session
     * that opened it.
     */
    private String currentToken = "";
    private Consumer<JSObject> currentListener;

    synchronized void stopMonitor() {
        PcmMonitorPump current = monitor;
        // The field is cleared before the pump stops, so the worker's next read of it sees null
        // and offers no more samples.
        monitor = null;
        if (current != null) current.stop();
    }

    synchronized void setMonitoring(Context context, boolean enabled) {
        stopMonitor();
        if (!enabled) return;
        if (!running) throw new IllegalStateException("Start Live View first");
        // The token is captured now, but the listener is looked up per event.
        String token = currentToken;
        monitor = RecordingMonitor.open(context, 48000, message -> {
            JSObject event = new JSObject();
            event.put("previewToken", token);
            event.put("monitorError", message);
            Consumer<JSObject> target = currentListener;
            if (target != null) target.accept(event);
        });
    }

    synchronized void stop() {
        stopMonitor();
        // running is cleared before the recorder stops, so the worker treats the short read that
        // follows as a normal end rather than an interruption.
        running = false;
        AudioRecord current = audio;
        if (current != null) try { current.stop(); } catch (Exception ignored) {}
        Thread thread = worker;
        // A thread that joins itself would only wait out the timeout, so that case is skipped;
        // otherwise the wait is capped at 1.5 s and the worker may still be finishing afterwards.
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(1500); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /**
     * The active supplier is checked before opening and again after the recorder is built, so a
     * cancellation during setup releases the recorder and throws. Failures before the worker
     * starts reach the caller; later ones reach done or the ended event.
     */
    synchronized void start(Context context, String source, String token, BooleanSupplier active, Consumer<JSObject> listener, RecorderEngine.Completion done) throws Exception {
        stop();
        if (!active.getAsBoolean()) throw new IllegalStateException("Input check cancelled");
        AudioDeviceInfo input = RecorderInputs.select(context, source);
        // USB inputs are captured in stereo from the UNPROCESSED source, and all others in mono
        // from MIC.
        final int channels = RecorderInputs.usb(input) ? 2 : 1;
        int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minimum = AudioRecord.getMinBufferSize(48000, mask, AudioFormat.ENCODING_PCM_16BIT);
        if (minimum <= 0) throw new IllegalStateException("Input check format unsupported");
        // The buffer is twice the platform minimum but at least 16,384 bytes, e.g. a minimum of
        // 3,840 gives 7,680, raised to 16,384.
        AudioRecord next = new AudioRecord.Builder()
                .setAudioSource(channels == 2
                        ? MediaRecorder.AudioSource.UNPROCESSED
                        : MediaRecorder.AudioSource.MIC)
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(48000)
                        .setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(16_384, minimum * 2))
                .build();
        // A false result from setPreferredDevice means the input could not be selected, so the
        // recorder is released before throwing.
        if (next.getState() != AudioRecord.STATE_INITIALIZED || !next.setPreferredDevice(input)) {
            next.release();
            throw new IllegalStateException("Cannot open selected input for checking");
        }
        if (!active.getAsBoolean()) {
            next.release();
            throw new IllegalStateException("Input check cancelled");
        }
        // These fields are set before recording starts, so a setMonitoring call made from now on
        // sees this session's token and listener.
        audio = next;
        currentToken = token;
        currentListener = listener;
        next.startRecording();
        running = true;
        worker = new Thread(() -> {
            PcmPreview window = new PcmPreview(16_384);
            PcmPreview rightWindow = new PcmPreview(16_384);
            // buffer holds interleaved frames, up to 2048 per read; left and right receive the
            // split channels, and right stays zero in mono.
            short[] buffer = new short[2048 * channels];
            short[] left = new short[2048];
            short[] right = new short[2048];
            JSArray wave = new JSArray(), rightWave = new JSArray();
            UsbAudioSettling settling = new UsbAudioSettling(
                    48_000,
                    RecorderInputs.usb(input));
            long lastEmit = 0;
            double leftPeak = 0, rightPeak = 0;
            long frames = 0, identical = 0, leftClip = 0, rightClip = 0;
            boolean sourceReady = false;
            String endReason = "Input check stopped";
            try {
                // The cap is 48,000 × 300 = 14,400,000 frames, which counts only samples kept
                // after settling.
                while (running && frames < 48_000L * 300) {
                    int read = next.read(buffer, 0, buffer.length, AudioRecord.READ_BLOCKING);
                    // A failed read while still running is an error; after stop() it just ends the
                    // loop.
                    if (read <= 0) {
                        if (running) throw new IllegalStateException("Input check interrupted");
                        break;
                    }
                    if (read % channels != 0) throw new IllegalStateException("Incomplete input frame");
                    // The route is checked on every chunk, so capture ends if the system moves the
                    // recorder to another device.
                    if (!RecorderInputs.sameRoute(
                            next.getRoutedDevice(),
                            input.getId(),
                            input.getType())) {
                        throw new IllegalStateException(
                                "Selected input is not the active route");
                    }
                    // The returned count replaces read, and a zero means the whole chunk was
                    // dropped.
                    read = settling.discard(buffer, read, channels);
                    if (read == 0) continue;
                    if (!running || !active.getAsBoolean()) break;
                    // done is resolved once, on the first kept chunk, with the same format fields
                    // later sent in progress events.
                    if (!sourceReady) {
                        JSObject ready = new JSObject();
                        ready.put("channels", channels);
                        ready.put("sampleRate", 48_000);
                        ready.put("source", input.getProductName().toString());
                        done.resolve(ready);
                        sourceReady = true;
                    }
                    int count = read / channels;
                    long now = System.currentTimeMillis();
                    // Signal energy is measured per chunk; peaks accumulate until the next emit.
                    double leftSquares = 0, rightSquares = 0;
                    for (int i = 0; i < count; i++) {
                        int base = i * channels;
                        short leftSample = buffer[base];
                        short rightSample = channels == 2 ? buffer[base + 1] : 0;
                        left[i] = leftSample;
                        right[i] = rightSample;
                        // Dividing by 2^30 (32768²) scales each square to full scale, e.g. a
                        // sample of 16,384 adds 0.25, which is −6.02 dBFS.
                        leftSquares += (double) leftSample * leftSample / 1_073_741_824d;
                        rightSquares += (double) rightSample * rightSample / 1_073_741_824d;
                        leftPeak = Math.max(leftPeak, Math.abs(leftSample / 32768d));
                        rightPeak = Math.max(rightPeak, Math.abs(rightSample / 32768d));
                        // Clip times are wall-clock milliseconds of the chunk and are not reset
                        // after an emit, so they keep the most recent clip.
                        if (Math.abs(leftSample) >= 32_760) leftClip = now;
                        if (channels == 2 && Math.abs(rightSample) >= 32_760) rightClip = now;
                        // Counts stereo frames whose two channels match exactly.
                        if (channels == 2 && leftSample == rightSample) identical++;
                    }
                    float[] bands = WaveformEnvelope.compress(left, count, 64);
                    for (int band = 0; band < bands.length; band += 2) {
                        // Each pair of band values covers 64 samples and is placed at its absolute
                        // frame, e.g. band 4 with 4,096 earlier frames gives 2 × 64 + 4,096 =
                        // 4,224.
                        wave.put(band / 2 * 64 + frames);
                        wave.put(bands[band]);
                        wave.put(bands[band + 1]);
                    }
                    if (channels == 2) {
                        float[] rightBands = WaveformEnvelope.compress(right, count, 64);
                        for (int band = 0; band < rightBands.length; band += 2) {
                            rightWave.put(band / 2 * 64 + frames);
                            rightWave.put(rightBands[band]);
                            rightWave.put(rightBands[band + 1]);
                        }
                    }
                    PcmMonitorPump currentMonitor = monitor;
                    if (currentMonitor != null) currentMonitor.offer(left, count);
                    window.push(left, count);
                    rightWindow.push(right, count);
                    frames += count;
                    long nowNanos = System.nanoTime();
                    // Emits at most once per 100,000,000 ns, that is 100 ms.
                    if (nowNanos - lastEmit > 100_000_000) {
                        JSObject progress = new JSObject();
                        progress.put("previewToken", token);
                        progress.put("channels", channels);
                        progress.put("sampleRate", 48_000);
                        progress.put("duration", (double) frames / 48_000);
                        progress.put("source", input.getProductName().toString());
                        progress.put("wave", wave);
                        progress.put("waveRight", rightWave);
                        progress.put("analysisPcm", Base64.encodeToString(window.bytes(), Base64.NO_WRAP));
                        if (channels == 2) progress.put("analysisRightPcm", Base64.encodeToString(rightWindow.bytes(), Base64.NO_WRAP));
                        progress.put("leftPeak", leftPeak);
                        progress.put("rightPeak", rightPeak);
                        // RMS uses only the latest chunk, and a silent chunk reports −160 instead
                        // of the log of zero.
                        progress.put("leftRmsDbfs", leftSquares > 0 ? 10 * Math.log10(leftSquares / count) : -160);
                        progress.put("rightRmsDbfs", rightSquares > 0 ? 10 * Math.log10(rightSquares / count) : -160);
                        progress.put("leftClipAtMs", leftClip);
                        progress.put("rightClipAtMs", rightClip);
                        // Mono sessions report −1.
                        progress.put("identicalSampleFraction", channels == 2 ? (double) identical / frames : -1);
                        listener.accept(progress);
                        // Waveform points and peaks restart after each emit, so every event
                        // carries only what arrived since the previous one.
                        wave = new JSArray();
                        rightWave = new JSArray();
                        leftPeak = rightPeak = 0;
                        lastEmit = nowNanos;
                    }
                }
                // A loop that ended before any chunk was kept still has to settle done.
                if (!sourceReady) done.reject("Input check stopped before source was ready");
            } catch (Exception e) {
                endReason = e.getMessage();
                // After the source was ready, a failure is reported only through the ended event's
                // reason.
                if (!sourceReady) done.reject(endReason, e);
            } finally {
                // Clears running first, so stop() and setMonitoring see the session as over before
                // the recorder is released. A restart after stop()'s join timed out already owns
                // the fields, so they are left to it.
                if (audio == next) {
                    running = false;
                    PcmMonitorPump activeMonitor = monitor;
                    monitor = null;
                    if (activeMonitor != null) activeMonitor.stop();
                    audio = null;
                }
                // The recorder is always stopped and released here, even when a newer session now
                // owns the fields.
                try { next.stop(); } catch (Exception ignored) {}
                next.release();
                JSObject ended = new JSObject();
                ended.put("previewToken", token);
                ended.put("ended", true);
                ended.put("reason", endReason);
                // Sent on every exit path, with the exception's message or the default reason.
                listener.accept(ended);
            }
        }, "MEQ-InputCheck");
        worker.start();
    }
}
