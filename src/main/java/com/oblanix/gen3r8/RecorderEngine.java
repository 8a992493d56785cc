/*
 * Records 16-bit PCM audio from the phone's built-in microphone into a WAV take in the app's
 * no-backup directory, or hands a USB input to StereoAcquisition, and reports progress to
 * registered listeners. A caller first wins reserve(), then calls begin(), which opens and starts
 * an AudioRecord and launches a worker thread running record(). That thread writes blocks to disk,
 * feeds the live monitor and waveform history, and cuts a new part every four minutes of frames.
 * halt() or haltSession() clear running and stop the recorder so the worker's blocking read
 * returns; the worker's finally block finalizes the WAV header and emits "stopped". Shared state
 * lives in volatile fields and atomics that snapshot() turns into event payloads.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one recorder session at a time; the reservation token, running/starting flags and worker
 * thread together decide whether a new start is allowed.
 */
final class RecorderEngine {

    /**
     * Callback for a single start attempt; the two-argument reject drops the cause and falls back
     * to the message-only form unless an implementation overrides it.
     */
    interface Completion { void resolve(JSObject value); void reject(String message); default void reject(String message, Exception cause) { reject(message); } }

    /**
     * Receives every emitted event; it is called on whichever thread emits, often the recording
     * worker.
     */
    interface Listener { void onEvent(String name, JSObject data); }

    private final Context context;
    /**
     * Written by begin and cleared by record's finally block or by begin's failure path; halt only
     * stops it, so the worker still owns its release.
     */
    volatile AudioRecord audio;
    private volatile PcmMonitorPump monitor;
    private volatile String monitorError = "";
    /**
     * Copy-on-write so emit can iterate while listeners are added or removed from other threads.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Checked by reserve so a new session cannot start while the previous worker is still
     * finishing.
     */
    volatile Thread worker;
    volatile boolean backgroundAllowed = false;
    volatile boolean controlsVisible = false;
    final RecorderLifecycle lifecycle = new RecorderLifecycle();
    /**
     * Token from lifecycle.reserve(); haltSession ignores stop requests carrying any other token.
     */
    volatile long sessionToken = 0;
    /**
     * True from a successful startRecording until halt or the worker's finally block; the record
     * loop runs only while it holds.
     */
    final java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Set by reserve and cleared once the first block is written, or on cancel or failure; begin
     * refuses to start without it.
     */
    final java.util.concurrent.atomic.AtomicBoolean starting = new java.util.concurrent.atomic.AtomicBoolean(false);
    /**
     * Frames in the current part only; it resets to 0 at each rotation, while completedFrames
     * carries the finished parts.
     */
    volatile long samples = 0;
    volatile long completedFrames = 0;
    /**
     * Starts at 1 for each session and increments on each rotation.
     */
    volatile int partNumber = 1;
    volatile int rate = 48000, channels = 1;
    volatile String inputSelection = "auto", sourceName = "Phone built-in microphone";
    // Peak as a fraction of PCM full scale.
    volatile double leftPeak = 0, rightPeak = 0;
    /**
     * Updated at each progress event; -160 is the floor used for silence.
     */
    volatile double leftRmsDbfs = -160.0, rightRmsDbfs = -160.0;
    // -1 while not measured.
    volatile double identicalSampleFraction = -1;
    /**
     * Wall-clock milliseconds of the most recent near-full-scale sample; 0 means none since begin.
     */
    volatile long leftClipAtMs = 0, rightClipAtMs = 0;
    /**
     * Status text shown in snapshots; record's finally block rewrites any value starting with
     * "Recording" to the stopped text.
     */
    volatile String reason = "Ready";
    volatile String lastStopOrigin = "";
    /**
     * Mirrors the presence of the "recor-video-source" marker file, which record deletes once a
     * phone take begins.
     */
    volatile boolean videoTake = false;
    // Recent waveform points (about 30 seconds) returned by captureSnapshot.
    private final java.util.ArrayDeque<double[]> recentLeft = new java.util.ArrayDeque<>();
    private final java.util.ArrayDeque<double[]> recentRight = new java.util.ArrayDeque<>();
    /**
     * Value of samples at the last stored progress event; a later, smaller value means a part
     * rotated and the history is cleared.
     */
    private long lastHistorySample = 0;

    /**
     * Stores the application context, fixes the take file paths and reloads the saved input
     * choice, then tries to restore a take left on disk.
     */
    RecorderEngine(Context context) {
        this.context = context.getApplicationContext();
        leftTake = new File(getContext().getNoBackupFilesDir(), "recor-left.wav");
        rightTake = new File(getContext().getNoBackupFilesDir(), "recor-right.wav");
        inputSelection = getContext().getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE).getString("input", "auto");
        take = new File(getContext().getNoBackupFilesDir(), "recor-current.wav");
        videoTake = new File(getContext().getNoBackupFilesDir(), "recor-video-source").exists();
        // Recover a take left behind by an earlier process.
        if (take.exists() && take.length() > 44) {
            try {
                rate = PcmWav.repair(take);
                channels = PcmWav.channels(take);
                // Frames follow from the bytes after the 44-byte WAV header; for example a mono
                // file of 96,044 bytes gives (96,044 − 44) / 2 = 48,000 frames.
                samples = (take.length() - 44L) / (channels * 2L);
                reason = "Previous take retained";
                String metadata = getContext().getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE)
                        .getString("metadata", null);
                if (metadata != null) sourceName = new JSONObject(metadata).optString("source", sourceName);
            } catch (Exception ignored) {
                // A take that cannot be read keeps samples at 0, so snapshot reports no path.
                samples = 0;
            }
        }
    }

    volatile String pcbPhoto;
    volatile String pcbModel;
    volatile JSONArray pcbChannels;
    /**
     * Always tears down any existing pump first, so at most one monitor exists; enabling requires
     * an active recording.
     */
    synchronized void setMonitoring(boolean enabled) {
        stopMonitoring();
        monitorError = "";
        if (!enabled) return;
        if (!running.get()) throw new IllegalStateException("Start recording first");
        // Monitor errors are kept for later snapshots and pushed at once as a "monitor" event.
        monitor = RecordingMonitor.open(context, rate, error -> {
            monitorError = error;
            emit("monitor", snapshot());
        });
    }
    synchronized void stopMonitoring() {
        PcmMonitorPump old = monitor;
        monitor = null;
        if (old != null) old.stop();
    }

    private Context getContext() { return context; }
    void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Progress events also feed the waveform history before listeners see them.
     */
    void emit(String name, JSObject data) {
        if ("progress".equals(name)) rememberWave(data);
        for (Listener listener : listeners) {
            // A listener that throws is skipped so the rest, and the recording thread that emits,
            // keep going.
            try { listener.onEvent(name, data); } catch (Exception ignored) {}
        }
    }

    /**
     * History is cleared even when the reservation is refused.
     */
    synchronized boolean reserve() {
        recentLeft.clear();
        recentRight.clear();
        lastHistorySample = 0;
        if (running.get() || (worker != null && worker.isAlive())) return false;
        long token = lifecycle.reserve();
        // A zero token means the lifecycle refused the reservation.
        if (token == 0) return false;
        sessionToken = token;
        starting.set(true);
        return true;
    }

    /**
     * Called on every exit path of a start or recording, clearing starting and releasing the
     * lifecycle token.
     */
    void finishReservation() { starting.set(false); lifecycle.finished(sessionToken); }

    /**
     * Stops only the session that issued the token, so a stale request cannot end a newer
     * recording.
     */
    synchronized boolean haltSession(long token) {
        if (token != sessionToken) return false;
        halt();
        return true;
    }

    /**
     * Waits up to four seconds for the worker and reports whether it has ended; joining is skipped
     * on the worker itself, which could never finish while waiting.
     */
    boolean awaitStopped() {
        Thread thread = worker;
        if (thread != null && thread != Thread.currentThread()) {
            try { thread.join(4000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        }
        return thread == null || !thread.isAlive();
    }

    /**
     * Lets an outside PCM producer feed the current monitor pump; with no pump the data is
     * dropped.
     */
    void offerMonitor(short[] pcm, int validShorts) {
        PcmMonitorPump pump = monitor;
        if (pump != null) pump.offer(pcm, validShorts);
    }

    /**
     * Synchronized with captureSnapshot so the deques are never read while being changed.
     */
    private synchronized void rememberWave(JSObject data) {
        if (samples < lastHistorySample) { recentLeft.clear(); recentRight.clear(); }
        lastHistorySample = samples;
        rememberChannel(data.optJSONArray("wave"), recentLeft);
        rememberChannel(data.optJSONArray("waveRight"), recentRight);
    }
    /**
     * The flat array holds triples of frame position and two band values; a trailing partial
     * triple is ignored.
     */
    private void rememberChannel(JSONArray flat, java.util.ArrayDeque<double[]> history) {
        if (flat != null) for (int i = 0; i + 2 < flat.length(); i += 3)
            history.add(new double[] {flat.optDouble(i), flat.optDouble(i + 1), flat.optDouble(i + 2)});
        // Keeps about 30 seconds of points and at most 24,000; at 48,000 Hz with samples at
        // 2,000,000, points before frame 560,000 are dropped.
        while (!history.isEmpty() && (history.peekFirst()[0] < samples - rate * 30L || history.size() > 24000))
            history.removeFirst();
    }
    /**
     * Adds the stored waveform history to a plain snapshot, flattened back into triples per
     * channel.
     */
    synchronized JSObject captureSnapshot() {
        JSObject data = snapshot();
        for (int channel = 0; channel < 2; channel++) {
            JSArray wave = new JSArray();
            for (double[] point : channel == 0 ? recentLeft : recentRight)
                for (double value : point) wave.put(Double.valueOf(value));
            data.put(channel == 0 ? "wave" : "waveRight", wave);
        }
        return data;
    }

    /**
     * Builds the status object sent with every event; it reads volatile fields without locking, so
     * values may come from slightly different moments.
     */
    JSObject snapshot() {
        PcmMonitorPump pump = monitor;
        JSObject data = new JSObject();
        data.put("recording", running.get());
        data.put("partNumber", partNumber);
        // Includes finished parts; at 48,000 Hz, two full parts of 11,520,000 frames plus 480,000
        // current frames give 490 seconds.
        data.put("totalDuration", (completedFrames + samples) / (double) rate);
        data.put("capturePolicy", "Continuous capture in retained four minute WAV parts; stop before device storage runs out");
        data.put("monitoring", pump != null && pump.active());
        data.put("monitorError", monitorError);
        data.put("backgroundRecording", running.get() && backgroundAllowed);
        data.put("notificationControls", controlsVisible);
        data.put("channels", channels);
        data.put("inputSelection", inputSelection);
        data.put("leftPeak", leftPeak); data.put("rightPeak", rightPeak);
        data.put("leftRmsDbfs", leftRmsDbfs); data.put("rightRmsDbfs", rightRmsDbfs);
        data.put("leftClipAtMs", leftClipAtMs); data.put("rightClipAtMs", rightClipAtMs);
        data.put("identicalSampleFraction", identicalSampleFraction);
        // Per-channel files are only exposed once they hold all current samples.
        if (channels == 2 && samples > 0) {
            // Each per-channel file is mono 16-bit, so 48,000 frames need at least 96,044 bytes.
            if (leftTake.length() >= samples * 2L + 44L)
                data.put("leftPath", "file://" + leftTake.getAbsolutePath());
            if (rightTake.length() >= samples * 2L + 44L)
                data.put("rightPath", "file://" + rightTake.getAbsolutePath());
        }
        data.put("sampleRate", rate);
        data.put("samples", samples);
        data.put("duration", samples / (double) rate);
        // Two bytes per sample per channel in the current part, header excluded.
        data.put("bytes", samples * 2L * channels);
        data.put("modifiedAtMs", take != null && take.exists() ? take.lastModified() : 0L);
        data.put("reason", reason);
        data.put("lastStopOrigin", lastStopOrigin);
        // An empty path means no frames are held in the current part.
        data.put("path", samples > 0 ? "file://" + take.getAbsolutePath() : "");
        data.put("source", videoTake ? "Video microphone stream" : sourceName);
        try {
            String metadata = getContext().getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE).getString("metadata", null);
            if (metadata != null && !videoTake) data.put("metadata", new JSONObject(metadata));
        } catch (Exception ignored) {}
        // The label depends on whether the take came from the video stream, the two-channel path
        // or the phone microphone.
        data.put("processing", videoTake
                ? "WebAudio PCM; default microphone route; not calibrated"
                : channels == 2 ? "Android UNPROCESSED requested; device processing unqualified"
                : "Android MIC processing; not calibrated");
        return data;
    }

    /**
     * Current part file; RecordingParts.rotate is handed this file when a part is cut.
     */
    volatile File take;
    File leftTake, rightTake;
    /**
     * Must follow a successful reserve(); on any failure it restores the previous rate and channel
     * count, releases the recorder and rejects the completion.
     */
    void begin(int requestedRate, Completion completion) {
        // A halt between reserve and begin clears starting, so this start is cancelled.
        if (!starting.get()) {
            finishReservation();
            completion.reject("Recording cancelled; return to REC0R and press Record");
            return;
        }
        int previousRate = rate, previousChannels = channels;
        try {
            AudioDeviceInfo selectedDevice = RecorderInputs.select(getContext(), inputSelection);
            if (RecorderInputs.usb(selectedDevice)) {
                // When pcbChannels is set, USB capture is forced to 48,000 Hz regardless of the
                // request.
                int usbRate = pcbChannels != null ? 48000 : requestedRate;
                StereoAcquisition.begin(this, getContext(), selectedDevice,
                        usbRate, completion);
                return;
            }
            channels = 1; sourceName = "Phone built-in microphone";
            leftClipAtMs = 0; rightClipAtMs = 0; leftPeak = 0; rightPeak = 0;
            identicalSampleFraction = -1;
            // Also accepts 44,100 Hz although the message lists only four rates.
            if (requestedRate != 48000 && requestedRate != 44100 && requestedRate != 24000 && requestedRate != 16000 && requestedRate != 12000) throw new IOException("Choose 12, 16, 24 or 48 kHz");
            AudioDeviceInfo device = null;
            android.media.AudioManager phoneAudio = (android.media.AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo candidate : phoneAudio.getDevices(android.media.AudioManager.GET_DEVICES_INPUTS))
                if (candidate.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) { device = candidate; break; }
            if (device == null) throw new IOException("Built-in phone microphone unavailable");
            // A 48,000 Hz request may fall back to 44,100 Hz; other rates get one attempt.
            int[] sampleRates = requestedRate == 48000 ? new int[] {48000, 44100} : new int[] {requestedRate};
            AudioRecord candidateAudio = null;
            for (int candidateRate : sampleRates) {
                int minimum = AudioRecord.getMinBufferSize(candidateRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) continue;
                // The buffer is twice the platform minimum but never below 8,192 bytes.
                candidateAudio = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.MIC)
                        .setAudioFormat(new AudioFormat.Builder().setSampleRate(candidateRate).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(Math.max(minimum * 2, 8192)).build();
                // A recorder is kept only if it initialized at exactly the rate asked for;
                // otherwise it is released and the next rate is tried.
                if (candidateAudio.getState() == AudioRecord.STATE_INITIALIZED && candidateAudio.getSampleRate() == candidateRate) break;
                candidateAudio.release(); candidateAudio = null;
            }
            if (candidateAudio == null) throw new IOException("Mono PCM microphone initialization failed");
            audio = candidateAudio;
            rate = audio.getSampleRate();
            if (!audio.setPreferredDevice(device)) throw new IOException("Built-in microphone route could not be selected");
            // Holding the lock shared with halt() means a stop cannot land between the
            // cancellation check and startRecording.
            synchronized (this) {
                if (!starting.get() || !lifecycle.started(sessionToken)) throw new IOException("Recording start cancelled");
                audio.startRecording();
                if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Phone microphone did not start");
                running.set(true); reason = "Recording";
                worker = new Thread(() -> record(completion), "MEQ-PhoneRecorder");
                worker.start();
            }
        } catch (Exception e) {
            // Restores the format of any retained take so snapshot still describes it correctly.
            rate = previousRate; channels = previousChannels;
            running.set(false); starting.set(false);
            AudioRecord failed = audio; audio = null;
            if (failed != null) { try { failed.stop(); } catch (Exception ignored) {} failed.release(); }
            finishReservation(); completion.reject(e.getMessage(), e);
        }
    }


    /**
     * Runs on the worker thread and owns the WAV file; it resolves the completion only after the
     * first block arrives through a verified built-in route.
     */
    private void record(Completion completion) {
        RandomAccessFile wav = null;
        // Blocks of 2,048 mono frames, with a byte buffer sized for their 16-bit form.
        short[] block = new short[2048];
        byte[] bytes = new byte[block.length * 2];
        PcmPreview analysisPcm = new PcmPreview(16384);
        long len = 0, lastUpdate = 0, lastSync = 0;
        JSArray wave = new JSArray();
        int unverifiedRouteReads = 0, carried = 0;
        boolean started = false;
        try {
            completedFrames = 0; partNumber = 1;
            while (running.get() && audio != null) {
                // Frames that a read held past the end of the previous part come first.
                int read = carried > 0 ? carried : audio.read(block, 0, block.length, AudioRecord.READ_BLOCKING);
                carried = 0;
                if (read <= 0) {
                    // A failed read during recording is an error; after halt it simply ends the
                    // loop.
                    if (running.get()) throw new IOException("Microphone read interrupted: " + read); else break;
                }
                AudioDeviceInfo routed = audio.getRoutedDevice();
                // Blocks read before the route is known are discarded, and more than 24 such reads
                // abort the start.
                if (routed == null) { if (++unverifiedRouteReads > 24) throw new IOException("Actual microphone route could not be verified"); continue; }
                if (routed.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC) throw new IOException("Input changed away from the built-in microphone; stopped");
                // The take is opened and truncated only here, so a failed route check leaves the
                // previous take untouched.
                if (wav == null) {
                    wav = new RandomAccessFile(take, "rw"); wav.setLength(0); wav.write(PcmWav.header(0, rate));
                    videoTake = false; new File(getContext().getNoBackupFilesDir(), "recor-video-source").delete();
                    samples = 0;
                    try {
                        JSONObject metadata = new JSONObject();
                        JSONObject device = new JSONObject();
                        device.put("manufacturer", Build.MANUFACTURER); device.put("model", Build.MODEL);
                        device.put("timeZone", java.util.TimeZone.getDefault().getID());
                        device.put("appVersion", getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
                        metadata.put("deviceAtCapture", device);
                        metadata.put("capturedAt", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", java.util.Locale.US).format(new java.util.Date()));
                        metadata.put("source", "Phone built-in microphone; Android MIC processing; uncalibrated");
                        getContext().getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE).edit().putString("metadata", metadata.toString()).apply();
                    } catch (Exception ignored) {}
                    // Start succeeds at this point; later errors reach the caller only through
                    // reason and the "stopped" event.
                    starting.set(false); completion.resolve(snapshot()); started = true;
                }
                // Never write past the end of the current part; the rest of the block goes to the
                // next part.
                int count = (int) Math.min(read, rate * 240L - len);
                double sumSquares = 0;
                for (int i = 0; i < count; i++) {
                    // Peak is kept as a fraction of full scale; a sample of −16,384 gives 0.5.
                    short value = block[i]; leftPeak = Math.max(leftPeak, Math.abs(value / 32768.0));
                    // Any sample within 7 of full scale counts as a clip; abs of −32,768 is 32,768
                    // as an int, so it counts too.
                    if (Math.abs(value) >= Short.MAX_VALUE - 7) leftClipAtMs = System.currentTimeMillis();
                    // Little-endian bytes, as the WAV data chunk requires.
                    bytes[i * 2] = (byte) (value & 0xff); bytes[i * 2 + 1] = (byte) ((value >> 8) & 0xff);
                    sumSquares += (double) value * value / (32768.0 * 32768.0);
                }
                float[] bands = WaveformEnvelope.compress(block, count, 64);
                // Each band pair is stamped with its frame position in the part, len plus 64 per
                // pair.
                for (int i = 0; i < bands.length; i += 2) { wave.put(len + i / 2 * 64); wave.put(bands[i]); wave.put(bands[i + 1]); }
                wav.write(bytes, 0, count * 2);
                PcmMonitorPump livePump = monitor;
                if (livePump != null) livePump.offer(block, count);
                analysisPcm.push(block, count);
                len += count; samples = len; long now = System.nanoTime();
                // About once a second the header is rewritten with the current data length and the
                // file synced, then the write position returns to the end of the data.
                if (now - lastSync > 1_000_000_000L) { wav.seek(0); wav.write(PcmWav.header(len * 2, rate)); wav.seek(len * 2 + 44L); wav.getFD().sync(); lastSync = now; }
                if (now - lastUpdate > 100_000_000L) {
                    JSObject progress = snapshot();
                    // RMS comes from the mean square of the latest block only; a half-amplitude
                    // square wave gives 0.25 and about −6.0 dBFS.
                    leftRmsDbfs = sumSquares > 0 ? Math.log10(sumSquares / count) * 10.0 : -160.0;
                    progress.put("rmsDbfs", leftRmsDbfs);
                    // The peak restarts after each report, so each progress event carries the peak
                    // since the previous one.
                    progress.put("leftPeak", leftPeak); leftPeak = 0;
                    progress.put("wave", wave);
                    progress.put("analysisPcm", Base64.encodeToString(analysisPcm.bytes(), Base64.NO_WRAP));
                    wave = new JSArray(); emit("progress", progress); lastUpdate = now;
                }
                // Below 64 MiB of free space the loop ends, keeping the parts already written.
                if (getContext().getNoBackupFilesDir().getUsableSpace() < 64L * 1024 * 1024) { reason = "Low storage · completed recording parts retained"; break; }
                // A part closes at rate × 240 frames, 11,520,000 at 48,000 Hz.
                if (len >= rate * 240L) {
                    wav = RecordingParts.rotate(getContext(), wav, take, len, rate, 1, "mono");
                    // Frames beyond the part limit move to the start of the block and are written
                    // first in the next part; with len at 11,519,000 and 2,048 frames read, 1,000
                    // are written and 1,048 carried.
                    carried = read - count; System.arraycopy(block, count, block, 0, carried);
                    completedFrames += len; partNumber++; reason = "Recording part " + partNumber;
                    len = 0; samples = 0; lastSync = 0;
                }
            }
            // Reached when halt ended the loop before any block passed the route check.
            if (!started) { starting.set(false); completion.reject("Recording cancelled before microphone route was ready"); }
        } catch (Exception error) {
            reason = java.util.Objects.toString(error.getMessage(), error.toString());
            if (!started) { starting.set(false); completion.reject(reason, error); }
        } finally {
            // Locked with setMonitoring so a monitor cannot be opened after running drops.
            synchronized (this) { running.set(false); stopMonitoring(); }
            starting.set(false);
            // The worker releases the recorder even when halt already stopped it.
            AudioRecord stopping = audio; audio = null;
            if (stopping != null) { try { stopping.stop(); } catch (Exception ignored) {} stopping.release(); }
            if (wav != null) {
                // The final header records the exact data length of the last part.
                try { wav.seek(0); wav.write(PcmWav.header(len * 2, rate)); wav.getFD().sync(); wav.close(); }
                catch (Exception error) { reason = "Recording file could not be finalized: " + error.getMessage(); }
            }
            if (reason.startsWith("Recording")) reason = "Stopped · take retained";
            // The reservation is released before "stopped" goes out, so listeners may start again.
            finishReservation(); emit("stopped", snapshot());
        }
    }
    /**
     * Cancels any pending start and stops the recorder so the worker's blocking read returns;
     * releasing the recorder is left to record's finally block.
     */
    synchronized void halt() {
        stopMonitoring();
        lifecycle.stop(sessionToken); starting.set(false); running.set(false); AudioRecord old = audio;
        if (old != null) { try { old.stop(); } catch (Exception ignored) {} }
    }
}
