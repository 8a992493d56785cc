/*
 * Captures two-channel 16-bit PCM from a chosen USB audio input and writes it at once to one
 * interleaved stereo WAV and two mono WAVs, one per channel. begin builds and starts an
 * AudioRecord on the calling thread, then hands the stream to a worker thread that verifies the
 * route, drops the settling frames, decodes each block and emits progress events. State lives in
 * the shared RecorderEngine: begin checks its starting flag and session under the engine lock, and
 * the worker updates its counters and reason. The completion resolves only once the first settled
 * audio is being written, and is rejected if that never happens. Headers are rewritten about once
 * a second and on stop so the files stay readable WAVs, and parts roll over every 240 seconds of
 * frames unless a PCB setup is active, where capture stops instead.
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StereoAcquisition {
    /**
     * Throws before any worker exists if the rate is not one of the five listed, no stereo
     * recorder can be built, the device cannot be preferred, or the start was cancelled; after the
     * worker starts, outcomes reach the caller only through completion.
     */
    static void begin(RecorderEngine engine, Context context, AudioDeviceInfo device, int requestedRate, RecorderEngine.Completion completion) throws Exception {
        if (requestedRate != 48000 && requestedRate != 44100 && requestedRate != 24000 && requestedRate != 16000 && requestedRate != 12000) {
            throw new IOException("Choose 12, 16, 24 or 48 kHz");
        }
        AudioRecord recorder = null;
        // A 48000 Hz request falls back to 44100 Hz; any other rate gets one attempt, so 24000
        // either works exactly or fails.
        int[] rates = requestedRate == 48000 ? new int[]{48000, 44100} : new int[]{requestedRate};
        for (int candidate : rates) {
            int minimum = AudioRecord.getMinBufferSize(candidate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // A non-positive minimum means the platform rejected this rate, stereo and 16-bit
            // combination, so the candidate is skipped without building a recorder.
            if (minimum <= 0) continue;
            // Twice the platform minimum but never under 16384 bytes: a minimum of 3840 gives
            // 16384, a minimum of 12000 gives 24000.
            recorder = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.UNPROCESSED)
                    .setAudioFormat(new AudioFormat.Builder().setSampleRate(candidate)
                            .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimum * 2, 16384)).build();
            // Kept only if it initialized and truly delivers two channels at the candidate rate;
            // anything else is released, so a mono input is never padded into stereo.
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED &&
                    recorder.getChannelCount() == 2 &&
                    recorder.getSampleRate() == candidate) break;
            recorder.release(); recorder = null;
        }
        if (recorder == null) throw new IOException("USB stereo PCM initialization failed; mono is not duplicated");
        engine.audio = recorder;
        if (!recorder.setPreferredDevice(device)) throw new IOException("Cannot select the USB receiver");
        synchronized (engine) {
            // Under the engine lock, a start that was cancelled meanwhile, or whose session token
            // is no longer the started one, aborts before any audio is captured.
            if (!engine.starting.get() || !engine.lifecycle.started(engine.sessionToken)) throw new IOException("Recording start cancelled");
            recorder.startRecording();
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("USB receiver did not start");
            // Kept so the worker can restore the engine if it ends before writing any audio.
            int previousRate = engine.rate;
            int previousChannels = engine.channels;
            String previousSourceName = engine.sourceName;
            engine.rate = recorder.getSampleRate();
            engine.channels = 2;
            engine.completedFrames = 0;
            engine.partNumber = 1;
            // With a PCB model X and a product named R this reads "PCB X · R · USB stereo";
            // without PCB channels it is "R · USB stereo".
            engine.sourceName = (engine.pcbChannels == null ? "" : "PCB " + engine.pcbModel + " · ") +
                    device.getProductName() + " · USB stereo";
            engine.running.set(true);
            engine.reason = "Recording";
        // Created and started while the engine lock is still held, so code synchronizing on the
        // engine never sees running set without the worker assigned.
        engine.worker = new Thread(() -> {
            RandomAccessFile stereo = null;
            RandomAccessFile left = null;
            RandomAccessFile right = null;
            String capturedAt = null;
            boolean acquisitionStarted = false;
            long localFrames = 0;
            long matchingFrames = 0;
            // Nothing is written, and completion is not resolved, until discard below lets samples
            // through.
            UsbAudioSettling settling = new UsbAudioSettling(engine.rate, true);
            try {
                // The aliases below are taken once, so the code relies on decode writing into
                // these same arrays for every block.
                StereoFrameBlock block = new StereoFrameBlock(2048);
                short[] pcm = new short[2048 * 2];
                short[] leftSamples = block.left; short[] rightSamples = block.right; byte[] raw = block.sourceBytes;
                byte[] leftRaw = block.leftBytes; byte[] rightRaw = block.rightBytes;
                PcmPreview leftAnalysis = new PcmPreview(16384), rightAnalysis = new PcmPreview(16384);
                JSArray wave = new JSArray(), rightWave = new JSArray();
                // Peaks are maxima since the last progress event, not since the start.
                long lastPublished = 0, lastCheckpoint = 0; double leftPeak = 0, rightPeak = 0;
                engine.rightClipAtMs = 0; engine.leftClipAtMs = 0;
                engine.rightPeak = 0; engine.leftPeak = 0;
                // unverifiedRoutes counts null routes across the whole take, not consecutively;
                // carried is the number of shorts left over from a part rollover.
                int unverifiedRoutes = 0, carried = 0;
                while (engine.running.get()) {
                    AudioRecord audio = engine.audio;
                    if (audio == null) break;
                    // The length and the return value count shorts, not frames: 4096 shorts hold
                    // 2048 stereo frames.
                    // Samples that a read held past the end of the previous part come first.
                    int samplesRead = carried > 0 ? carried : audio.read(pcm, 0, pcm.length, AudioRecord.READ_BLOCKING);
                    carried = 0;
                    // Zero or a negative error code ends the loop, quietly if a stop cleared
                    // running during the blocking read, otherwise as an error.
                    if (samplesRead <= 0) {
                        if (engine.running.get()) throw new IOException("USB input read interrupted");
                        break;
                    }
                    // An odd count would split a left/right pair across reads and swap the
                    // channels from then on.
                    if ((samplesRead & 1) != 0) throw new IOException("Incomplete stereo frame; stopped to preserve alignment");
                    AudioDeviceInfo routed = audio.getRoutedDevice();
                    // The route may not be reported yet; retry a limited number of reads in total.
                    if (routed == null) {
                        if (++unverifiedRoutes > 24) throw new IOException("USB input route could not be verified");
                        // The samples of this read are dropped, so audio from before the route is
                        // confirmed never reaches the files.
                        continue;
                    }
                    if (!RecorderInputs.sameRoute(routed, device.getId(), device.getType()))
                        throw new IOException("Selected USB receiver disconnected; recording stopped");
                    // Returns how many samples remain to use; 0 means the whole read fell inside
                    // the settling period.
                    samplesRead = settling.discard(pcm, samplesRead, 2);
                    if (samplesRead == 0) continue;
                    // Re-checked so no files are created for a take stopped during the read.
                    if (!engine.running.get()) break;
                    // Files open on the first settled block; each is truncated and given a header
                    // claiming zero data bytes until the first checkpoint.
                    if (stereo == null) {
                        capturedAt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date());
                        stereo = new RandomAccessFile(engine.take, "rw"); left = new RandomAccessFile(engine.leftTake, "rw");
                        right = new RandomAccessFile(engine.rightTake, "rw"); stereo.setLength(0); stereo.write(PcmWav.header(0, engine.rate, 2));
                        for (RandomAccessFile channel : new RandomAccessFile[]{left, right}) { channel.setLength(0); channel.write(PcmWav.header(0, engine.rate)); }
                        engine.videoTake = false;
                        new File(context.getNoBackupFilesDir(), "recor-video-source").delete();
                        engine.samples = 0;
                        // samples was just reset to 0, so this first write stores
                        // identicalSampleFraction as null.
                        metadata(engine, context, device, capturedAt, matchingFrames);
                        engine.starting.set(false);
                        // From here on, failures reach the caller only through reason and the
                        // stopped event.
                        completion.resolve(engine.snapshot());
                        acquisitionStarted = true;
                    }
                    int decodedFrames = samplesRead / 2;
                    // This caps a part at rate × 240 frames, which is 11,520,000 frames at 48000
                    // Hz. Frames past the cap in this read go to the next part.
                    int space = (int) Math.min(decodedFrames, engine.rate * 240L - localFrames);
                    long now = System.currentTimeMillis();
                    // Only frames that fit in the current part are decoded; the remaining shorts
                    // stay in pcm for carrying.
                    block.decode(pcm, space * 2);
                    double leftEnergy = block.leftEnergy;
                    double rightEnergy = block.rightEnergy;
                    leftPeak = Math.max(leftPeak, block.leftPeak); rightPeak = Math.max(rightPeak, block.rightPeak);
                    // Holds the wall-clock time of the latest clipping block, not the first.
                    if (block.leftClipped) engine.leftClipAtMs = now;
                    if (block.rightClipped) engine.rightClipAtMs = now;
                    matchingFrames += block.matching;
                    // X positions are frame indices within the current part, so they restart from
                    // 0 after a rollover.
                    envelope(wave, leftSamples, space, localFrames); envelope(rightWave, rightSamples, space, localFrames);
                    // 16-bit samples make a stereo frame 4 bytes and a mono frame 2, so 2048
                    // frames write 8192 and 4096 bytes.
                    stereo.write(raw, 0, space * 4); left.write(leftRaw, 0, space * 2); right.write(rightRaw, 0, space * 2);
                    engine.offerMonitor(leftSamples, space);
                    leftAnalysis.push(leftSamples, space); rightAnalysis.push(rightSamples, space);
                    // Per part: matchingFrames and localFrames both reset on rollover.
                    localFrames += space; engine.samples = localFrames; engine.identicalSampleFraction = (double) matchingFrames / localFrames;
                    // 10·log10 of energy per frame; a per-frame value of 0.01 gives -20, and zero
                    // energy gives -160 instead of negative infinity.
                    engine.leftRmsDbfs = leftEnergy > 0 ? 10 * Math.log10(leftEnergy / space) : -160;
                    engine.rightRmsDbfs = rightEnergy > 0 ? 10 * Math.log10(rightEnergy / space) : -160;
                    long currentNanos = System.nanoTime();
                    // Rewrites all three headers with the true length and syncs, so the files stay
                    // readable up to the last checkpoint if the process dies.
                    if (currentNanos - lastCheckpoint > 1_000_000_000L) {
                        checkpoint(stereo, localFrames, engine.rate, 2); checkpoint(left, localFrames, engine.rate, 1); checkpoint(right, localFrames, engine.rate, 1);
                        lastCheckpoint = currentNanos;
                    }
                    // Progress goes out at most every 100 ms; waves and peaks accumulate across
                    // blocks in between and are reset after each event.
                    if (currentNanos - lastPublished > 100_000_000L) {
                        engine.leftPeak = leftPeak; engine.rightPeak = rightPeak;
                    JSObject event = engine.snapshot(); event.put("rmsDbfs", engine.leftRmsDbfs); event.put("wave", wave); event.put("waveRight", rightWave);
                    event.put("analysisPcm", Base64.encodeToString(leftAnalysis.bytes(), Base64.NO_WRAP));
                    event.put("analysisRightPcm", Base64.encodeToString(rightAnalysis.bytes(), Base64.NO_WRAP));
                    engine.emit("progress", event);
                    wave = new JSArray(); rightWave = new JSArray(); lastPublished = currentNanos; leftPeak = 0; rightPeak = 0;
                    }
                    // Below 128 MiB free the take ends with a reason not starting with
                    // "Recording", so the finally block keeps it.
                    if (context.getNoBackupFilesDir().getUsableSpace() < 128L * 1024 * 1024) { engine.reason = "Low storage · completed recording parts retained"; break; }
                    // At 48000 Hz this is reached when localFrames hits 11,520,000.
                    if (localFrames >= engine.rate * 240L) {
                        if (engine.pcbChannels != null) { engine.reason = "PCB capture limit reached · take retained"; break; }
                        // rotate takes each open file with its frame count and returns the file
                        // for the next part; all three rotate together so paired files keep equal
                        // lengths.
                        stereo = RecordingParts.rotate(context, stereo, engine.take, localFrames, engine.rate, 2, "stereo");
                        left = RecordingParts.rotate(context, left, engine.leftTake, localFrames, engine.rate, 1, "left");
                        right = RecordingParts.rotate(context, right, engine.rightTake, localFrames, engine.rate, 1, "right");
                        engine.completedFrames += localFrames; engine.partNumber++; engine.reason = "Recording part " + engine.partNumber;
                        localFrames = 0; engine.samples = 0; matchingFrames = 0;
                        // If a 4096-short read had only 1000 frames of room, 2000 shorts were
                        // written and 2096 move to the front, processed next pass without a new
                        // read but still through the route and settling checks.
                        carried = samplesRead - space * 2; System.arraycopy(pcm, space * 2, pcm, 0, carried);
                    }
                }
                // The loop ended before any settled block, such as a stop during settling, so the
                // engine is restored and the caller rejected.
                if (!acquisitionStarted) {
                    engine.rate = previousRate; engine.channels = previousChannels; engine.sourceName = previousSourceName;
                    completion.reject("Recording cancelled before the USB route was ready");
                }
            } catch (Exception error) {
                // After acquisition started, the error survives only as this reason text in the
                // stopped event.
                engine.reason = Objects.toString(error.getMessage(), error.toString());
                if (!acquisitionStarted) { engine.rate=previousRate; engine.channels=previousChannels; engine.sourceName=previousSourceName; completion.reject(engine.reason, error); }
            } finally {
                synchronized (engine) { engine.running.set(false); engine.stopMonitoring(); }
                // A failing stop is ignored so release still runs.
                engine.starting.set(false); AudioRecord current = engine.audio; engine.audio = null;
                if (current != null) { try { current.stop(); } catch (Exception ignored) {} current.release(); }
                // Uses localFrames of the current part; a failure here only changes reason, and
                // the files are still closed.
                try { if (stereo != null) checkpoint(stereo, localFrames, engine.rate, 2); if (left != null) checkpoint(left, localFrames, engine.rate, 1); if (right != null) checkpoint(right, localFrames, engine.rate, 1); }
                catch (Exception closeError) { engine.reason = "Cannot finalize paired WAVs: " + closeError.getMessage(); }
                finally { for (RandomAccessFile channel : new RandomAccessFile[]{stereo, left, right}) try { if (channel != null) channel.close(); } catch (IOException ignored) {} }
                // Any reason still starting with "Recording", including "Recording part N", marks
                // a normal stop; error, storage and limit reasons stay.
                if (engine.reason.startsWith("Recording")) engine.reason = "Stopped · take retained";
                // Rewritten with the final part's counts and clip times.
                if (acquisitionStarted) metadata(engine, context, device, capturedAt, matchingFrames);
                engine.finishReservation();
                engine.emit("stopped", engine.snapshot());
            }
        }, "MEQ-StereoRecorder");
        engine.worker.start();
        }
    }
    /**
     * Appends one triple per 64-frame group: the frame position, then the two values compress
     * gives for that group; with offsetX 4096 the pair at index 4 is placed at 2*64+4096 = 4224.
     */
    private static void envelope(JSArray output, short[] pcm, int frames, long offsetX) throws JSONException {
        float[] compact = WaveformEnvelope.compress(pcm, frames, 64);
        for (int index = 0; index < compact.length; index += 2) {
            output.put(index / 2 * 64 + offsetX);
            output.put(compact[index]); output.put(compact[index + 1]);
        }
    }
    /**
     * Writes a header for frames × 2 × channels data bytes, then seeks to 44 plus that, the end of
     * the audio so far, so the next write appends; 48000 stereo frames give 192000 bytes and
     * position 192044.
     */
    private static void checkpoint(RandomAccessFile file, long frames, int rate, int channels) throws IOException {
        file.seek(0); long dataBytes = frames * 2L * channels; file.write(PcmWav.header(dataBytes, rate, channels));
        file.seek(44 + dataBytes); file.getFD().sync();
    }
    /**
     * Stores the take's description as JSON text under "metadata" in the "meq-recorder-source"
     * preferences, replacing the earlier value; any exception, such as a package lookup or JSON
     * failure, is swallowed and leaves the stored value as it was.
     */
    private static void metadata(RecorderEngine engine, Context context, AudioDeviceInfo device, String createdAt, long identicalFrames) {
        try {
            JSONObject meta = new JSONObject();
            JSONObject client = new JSONObject(); client.put("manufacturer", Build.MANUFACTURER); client.put("model", Build.MODEL);
            client.put("timeZone", TimeZone.getDefault().getID());
            client.put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            meta.put("capturedAt", createdAt);
            if (engine.pcbChannels != null) {
                meta.put("sourceProvider", "pcb-485b39");
                meta.put("digitizerModel", engine.pcbModel);
                if (!engine.pcbPhoto.isEmpty()) meta.put("digitizerPhotoFilename", engine.pcbPhoto);
                meta.put("measurementChannels", engine.pcbChannels);
                // Names come from the first two pcbChannels entries; with fewer entries
                // getJSONObject throws and the whole write is skipped.
                meta.put("channelNames", new JSONArray()
                        .put(engine.pcbChannels.getJSONObject(0).getString("name"))
                        .put(engine.pcbChannels.getJSONObject(1).getString("name")));
                meta.put("identitySource", "Operator-selected USB audio endpoint; route verified by Android");
                meta.put("usbProductName", device.getProductName().toString());
                JSONObject digitizerCalibration = PcbCapture.digitizerEvidence(device.getProductName().toString());
                if (digitizerCalibration != null) {
                    meta.put("digitizerCalibration", digitizerCalibration);
                }
                meta.put("pcmBits", 16); meta.put("settlingSeconds", 2);
                meta.put("timeReference", "Relative frame index at the Android stream sample rate; capturedAt is host time");
                meta.put("start_s", 0);
            }
            meta.put("deviceAtCapture", client);
            meta.put("source", engine.sourceName); meta.put("channels", 2); meta.put("sampleRate", engine.rate);
            // Generic names are written only when no PCB names were set above.
            if (engine.pcbChannels == null) meta.put("channelNames", new JSONArray(new String[]{"Channel 1 / Left", "Channel 2 / Right"}));
            meta.put("alignedSource", "One interleaved capture stream; equal paired sample counts");
            meta.put("identicalSampleFraction", engine.samples > 0 ? (double) identicalFrames / engine.samples : JSONObject.NULL);
            meta.put("leftClipAtMs", engine.leftClipAtMs); meta.put("rightClipAtMs", engine.rightClipAtMs);
            meta.put("digitalClipThreshold", 0.999755859375);
            meta.put("processing", "UNPROCESSED requested; device processing unqualified");
            // apply commits asynchronously, so the value may be persisted after this returns.
            context.getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE).edit().putString("metadata", meta.toString()).apply();
        } catch (Exception ignored) {}
    }
}
