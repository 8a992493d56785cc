/*
 * Records an analog sample stream from a device on the local network into app-private storage, and
 * serves it back to the web layer through Capacitor plugin methods. start checks the host, takes a
 * shared stream lease and launches one worker thread running capture. That thread fetches the
 * settings and stream setup over HTTP on port 8080, opens the TCP stream and feeds each frame into
 * a RoomAnalogArchive, while a RoomCapturePreview carries live data for getPreview. All recording
 * state shared between threads is guarded by lock, and requestStop closes the socket to unblock
 * the worker. The file work in stop, save, exportWav and readChannel runs on the single-threaded
 * disk executor, and reading samples or exporting needs a capture that save has sealed by writing
 * the SHA-256 of capture.json into saved.sha256.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MicroQStreamCapture")
public final class MicroQStreamCapturePlugin extends Plugin {
    /**
     * Lease owner tag for RoomStreamLease; start acquires and capture's finally block releases
     * with this same string, so the lease taken for one recording is the one given back.
     */
    private static final String OWNER = "room-analog-capture";
    /**
     * Upper bound on samples per readChannel call; at 8 bytes per double, 262,144 samples make a
     * 2,097,152-byte read buffer.
     */
    private static final int MAX_READ = 262_144;
    /**
     * Guards worker, socket, stopRequested, activeArchive, preview, id, phase and last, which are
     * shared by plugin-call threads, the capture worker and the disk executor.
     */
    private final Object lock = new Object();
    /**
     * One thread runs stop waits, saves, exports and channel reads in submission order, so these
     * never run concurrently with each other.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    /**
     * Set in load; each capture gets a subfolder named by its UUID, and latest.txt here holds the
     * id of the most recent finalized capture.
     */
    private File root;
    /**
     * Non-null from start until capture's finally block clears it, so it also serves as the flag
     * for "recording or finalizing".
     */
    private Thread worker;
    /**
     * Published under lock so requestStop can close it from another thread and break the worker
     * out of a blocking read.
     */
    private Socket socket;
    private boolean stopRequested;
    private RoomAnalogArchive activeArchive;
    /**
     * Replaced on every start, so getPreview never shows frames from a previous recording once a
     * new one begins.
     */
    private RoomCapturePreview preview = new RoomCapturePreview();
    private String id;
    /**
     * Live values are idle, opening, recording and stopping; finished manifests carry stopped or
     * error instead.
     */
    private String phase = "idle";
    /**
     * Manifest of the most recent finished capture; snapshot returns it whenever no worker is
     * running.
     */
    private JSObject last;

    @Override public void load() {
        // The no-backup directory keeps recordings out of device backups.
        root = new File(getContext().getNoBackupFilesDir(), "microq-stream-captures");
        try {
            // latest.txt holds only an id; loadManifest rereads that capture's capture.json and
            // recomputes its saved flag. Any failure leaves last null, so status reports the idle
            // snapshot.
            last = loadManifest(new String(new AtomicFile(new File(root, "latest.txt")).readFully(),
                StandardCharsets.UTF_8), false);
        } catch (Exception ignored) {
            // A new application has no previous recording.
        }
    }

    @PluginMethod public void start(PluginCall call) {
        String host = call.getString("host", "").trim();
        if (!host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?")) {
            call.reject("Enter a local MicroQ address in Source selection.");
            return;
        }
        synchronized (lock) {
            // A second start is rejected before the lease is touched, so the running capture's
            // lease is not acquired again.
            if (worker != null) { call.reject("A MicroQ recording is already running or finalizing."); return; }
            if (!RoomStreamLease.acquire(OWNER)) {
                call.reject("Stop MicroQ Live View or GPS before recording this stream.");
                return;
            }
            // The new id and preview are set before the thread starts, so capture and the snapshot
            // resolved below see the same session; that snapshot shows phase opening and zero
            // bytes because activeArchive is null until the stream opens.
            id = UUID.randomUUID().toString();
            phase = "opening";
            stopRequested = false;
            preview = new RoomCapturePreview();
            worker = new Thread(() -> capture(host), "ROOM MicroQ recording");
            worker.start();
            // Resolved while still holding lock, since snapshot reads shared fields without
            // locking itself.
            call.resolve(snapshot());
        }
    }

    @PluginMethod public void status(PluginCall call) {
        synchronized (lock) { call.resolve(snapshot()); }
    }

    @PluginMethod public void getPreview(PluginCall call) {
        try {
            RoomCapturePreview source;
            boolean streaming;
            // Only the preview reference and the streaming flag are read under lock; selection and
            // encoding then run outside it so they do not block the capture worker.
            synchronized (lock) {
                source = preview;
                streaming = worker != null;
            }
            // Optional selection: at most four entries, each a non-negative whole number with no
            // repeats. Comparing getDouble with getInt rejects fractions, e.g. 2.5 would otherwise
            // truncate to channel 2.
            JSArray selected = call.getArray("channelIds");
            if (selected != null) {
                if (selected.length() > 4) throw new IOException("Choose up to four MicroQ display channels.");
                ArrayList<Integer> channelIds = new ArrayList<>();
                for (int index = 0; index < selected.length(); index++) {
                    int channelId = selected.getInt(index);
                    if (channelId < 0 || selected.getDouble(index) != channelId || channelIds.contains(channelId)) {
                        throw new IOException("Choose distinct valid MicroQ display channels.");
                    }
                    channelIds.add(channelId);
                }
                source.select(channelIds);
            }
            boolean binary = call.getBoolean("binary", false);
            RoomCapturePreview.Frame frame = source.snapshot(call.getInt("afterSequence", -1));
            JSArray channels = new JSArray();
            for (RoomCapturePreview.Channel channel : frame.channels()) {
                JSObject item = new JSObject();
                item.put("id", channel.id());
                PreviewSampleEncoding.put(item, channel.values(), binary);
                item.put("sampleRate", channel.rate());
                item.put("sourceSamples", channel.sourceSamples());
                item.put("integrity", channel.integrity());
                item.put("timestampNs", channel.timestampNs());
                item.put("startTimestampNs", channel.startTimestampNs());
                item.put("rmsVolts", channel.rmsVolts());
                item.put("peakVolts", channel.peakVolts());
                item.put("continuity", channel.continuity());
                item.put("continuityResets", channel.continuityResets());
                channels.put(item);
            }
            JSObject result = new JSObject();
            result.put("sequence", frame.sequence());
            // connected is true only while a worker exists and the preview has published at least
            // one frame.
            boolean receiving = streaming && frame.publishedAtMs() > 0;
            result.put("connected", receiving);
            // Stale when nothing was ever published, or while streaming the last frame is over
            // 1500 ms old; a frame published 2000 ms ago reads stale during recording, but after
            // the worker ends its age no longer counts.
            result.put("stale", frame.publishedAtMs() == 0 || (streaming &&
                System.currentTimeMillis() - frame.publishedAtMs() > 1500));
            result.put("publishedAtMs", frame.publishedAtMs());
            result.put("unit", "V");
            result.put("channels", channels);
            call.resolve(result);
        } catch (Exception error) {
            call.reject(error.getMessage());
        }
    }

    @PluginMethod public void exportWav(PluginCall call) {
        // Export goes through the content resolver into Download/MEQ and is refused below API
        // level 29.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("WAV export to Download/MEQ requires Android 10 or newer.");
            return;
        }
        String captureId = call.getString("id", "");
        disk.execute(() -> {
            try {
                // requireSaved is true, so this fails unless saved.sha256 matches the current
                // capture.json.
                JSObject manifest = loadManifest(captureId, true);
                if (!"stopped".equals(manifest.getString("phase"))) {
                    throw new IOException("Save the completed recording first.");
                }
                call.resolve(new RoomCaptureWavExport(getContext().getContentResolver(), captureId).run(
                    folder(captureId), manifest));
            } catch (Exception error) {
                call.reject("Could not export MicroQ WAV: " + error.getMessage());
            }
        });
    }

    @PluginMethod public void stop(PluginCall call) {
        // The stop request and socket close happen on the calling thread right away; only the wait
        // for finalization moves to the disk executor.
        Thread thread = requestStop();
        disk.execute(() -> {
            try {
                // Waits up to 15 s for capture's finally block; if the worker is still set
                // afterwards the call rejects rather than returning a half-finished state. The
                // join also holds up other queued disk tasks for that time.
                if (thread != null) thread.join(15_000);
                synchronized (lock) {
                    if (worker != null) throw new IOException("MicroQ is still finalizing. Check status before saving.");
                    call.resolve(snapshot());
                }
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    /**
     * Asks the running capture to stop and closes its stream socket.
     *
     * Returns the worker thread, or null when nothing is recording.
     */
    private Thread requestStop() {
        Thread thread;
        Socket localSocket;
        synchronized (lock) {
            // With nothing recording, phase and last stay unchanged.
            if (worker == null) return null;
            // Setting the flag before closing the socket means the read failure caused by the
            // close is seen by capture as a requested stop rather than a failure once the archive
            // exists.
            stopRequested = true;
            phase = "stopping";
            localSocket = socket;
            thread = worker;
        }
        // Closed outside lock; the socket is still null during the HTTP phase, and the worker then
        // notices the stop through its stopping() checks.
        closeSocket(localSocket);
        return thread;
    }

    @Override
    protected void handleOnPause() {
        // Leaving the app ends the recording; the worker finalizes on its own thread.
        requestStop();
    }

    @Override protected void handleOnDestroy() {
        // Do not block the UI thread waiting for finalization.
        requestStop();
        // shutdown lets queued disk tasks finish but accepts no new ones, so later disk-backed
        // calls cannot be submitted.
        disk.shutdown();
    }

    @PluginMethod public void save(PluginCall call) {
        String captureId = call.getString("id", "");
        disk.execute(() -> {
            try {
                // requireSaved is false so a capture can be sealed for the first time, or sealed
                // again.
                JSObject manifest = loadManifest(captureId, false);
                if (!"stopped".equals(manifest.getString("phase"))) {
                    throw new IOException("Only a completed capture can be saved.");
                }
                File folder = folder(captureId);
                // The ledger is checked by digest only (-1 skips the size check); each channel
                // file with samples must also be exactly count × 8 bytes, e.g. 48,000 samples
                // means 384,000 bytes.
                verify(folder, "blocks.jsonl", manifest.getString("ledgerSha256"), -1);
                JSONArray channels = manifest.getJSONArray("channels");
                for (int index = 0; index < channels.length(); index++) {
                    JSONObject channel = channels.getJSONObject(index);
                    long count = channel.getLong("count");
                    if (count > 0) verify(folder, "channel-" + channel.getInt("id") + ".f64",
                        channel.getString("sha256"), count * 8L);
                }
                // The seal is the SHA-256 of capture.json itself, which carries the ledger and
                // channel digests, so any later edit to the manifest makes loadManifest report it
                // unsaved and refuse sample reads.
                String captureSha = RoomAnalogArchive.sha256(new File(folder, "capture.json"));
                atomic(new File(folder, "saved.sha256"), captureSha);
                manifest.put("saved", true);
                // The in-memory last is updated only when it is this capture, so status shows
                // saved true without rereading disk.
                synchronized (lock) { if (last != null && captureId.equals(last.getString("id"))) last = manifest; }
                call.resolve(manifest);
            } catch (Exception error) {
                call.reject("Could not save MicroQ recording: " + error.getMessage());
            }
        });
    }

    @PluginMethod public void readChannel(PluginCall call) {
        String captureId = call.getString("id", "");
        Integer channelId = call.getInt("channelId");
        Integer offset = call.getInt("offset");
        Integer count = call.getInt("count");
        // Bounds are checked before any disk work: offset at least 0 and count between 1 and
        // MAX_READ.
        if (channelId == null || offset == null || offset < 0 || count == null || count <= 0 || count > MAX_READ) {
            call.reject("Choose a valid bounded channel range.");
            return;
        }
        disk.execute(() -> {
            try {
                JSObject manifest = loadManifest(captureId, true);
                JSONArray channels = manifest.getJSONArray("channels");
                JSONObject channel = null;
                for (int index = 0; index < channels.length(); index++) {
                    JSONObject item = channels.getJSONObject(index);
                    if (item.getInt("id") == channelId) { channel = item; break; }
                }
                // The sum is done in long so a large offset plus count cannot wrap past the int
                // range.
                if (channel == null || offset + (long) count > channel.getLong("count")) {
                    throw new IOException("Channel range is outside this recording.");
                }
                // The range must lie wholly inside one segment with integrity 0; a segment at
                // offset 1000 with count 500 accepts offset 1200 count 300 (ending at 1500) but
                // not count 301.
                boolean trusted = false;
                JSONArray segments = channel.getJSONArray("segments");
                for (int index = 0; index < segments.length(); index++) {
                    JSONObject segment = segments.getJSONObject(index);
                    long start = segment.getLong("offset");
                    if (segment.getInt("integrity") == 0 && offset >= start
                        && (long) offset + count <= start + segment.getLong("count")) { trusted = true; break; }
                }
                if (!trusted) throw new IOException("Choose a single contiguous range with good integrity.");
                File data = new File(folder(captureId), "channel-" + channelId + ".f64");
                // A file whose length no longer equals count × 8 has been truncated or extended
                // since finalization and is refused.
                if (data.length() != channel.getLong("count") * 8L) throw new IOException("Saved channel size changed.");
                // count is at most 262,144, so count × 8 fits in an int.
                byte[] bytes = new byte[count * 8];
                try (RandomAccessFile file = new RandomAccessFile(data, "r")) {
                    file.seek(offset * 8L);
                    file.readFully(bytes);
                }
                // Samples are stored as little-endian 64-bit doubles, so sample N starts at byte
                // 8N, matching the seek above.
                ByteBuffer buffer = ByteBuffer.wrap(bytes).order(
                    ByteOrder.LITTLE_ENDIAN);
                JSArray values = new JSArray();
                while (buffer.hasRemaining()) values.put(buffer.getDouble());
                JSObject result = new JSObject();
                result.put("values", values);
                result.put("rate", channel.getDouble("rate"));
                result.put("name", channel.getString("name"));
                result.put("unit", "V");
                call.resolve(result);
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    /**
     * Callers hold lock. When idle it returns the stored last object itself; otherwise it builds a
     * live view from the current fields.
     */
    private JSObject snapshot() {
        if (worker == null && last != null) return last;
        JSObject object = new JSObject();
        object.put("id", id);
        object.put("phase", phase);
        object.put("active", worker != null);
        object.put("bytes", activeArchive == null ? 0 : activeArchive.bytes());
        object.put("channels", activeArchive == null ? new JSArray() : activeArchive.progress());
        object.put("saved", false);
        return object;
    }

    /**
     * Runs on the worker thread. Every path ends in the finally block, which builds the manifest,
     * clears shared state and releases the lease, so start can run again.
     */
    private void capture(String host) {
        JSObject manifest = new JSObject();
        RoomAnalogArchive archive = null;
        Socket localSocket = null;
        String stopMessage = null;
        String failure = null;
        try {
            // The loopback host skips the Wi-Fi lookup and leaves the connections unbound; its
            // stream port must then be 8085.
            boolean localhost = "127.0.0.1".equals(host);
            Network network = localhost ? null : wifi();
            InetAddress address = localAddress(network, host);
            // The settings response is capped at 2,097,152 bytes and the setup response at 65,536.
            JSONObject settings = request(network, address, "/system/settings/", 2_097_152);
            List<RoomAnalogArchive.Channel> channels = channels(settings);
            JSONObject setup = request(network, address, "/dataStream/setup/", 65_536);
            int port = setup.getInt("TCPPort");
            // Ports below 1024 or above 65535 are refused.
            if (port < 1024 || port > 65535 || (localhost && port != 8085)) throw new IOException("Unsafe QServer stream port.");
            // Checking stopRequested and publishing the socket in one locked step means a
            // concurrent stop either prevents the socket or finds it to close.
            synchronized (lock) {
                if (stopRequested) throw new IOException("Recording was stopped before the stream opened.");
                localSocket = new Socket();
                socket = localSocket;
            }
            // Binding routes the stream over the chosen Wi-Fi network even when another network is
            // the default.
            if (network != null) network.bindSocket(localSocket);
            localSocket.connect(new InetSocketAddress(address, port), 5_000);
            // With a 5 s read timeout, total silence from the server ends the loop through an
            // exception rather than hanging.
            localSocket.setSoTimeout(5_000);
            synchronized (lock) {
                if (stopRequested) throw new IOException("Recording was stopped before samples arrived.");
                if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create MicroQ recording storage.");
                // At least 32 MiB (33,554,432 bytes) must be free before recording begins.
                if (root.getUsableSpace() < 32L * 1024 * 1024) throw new IOException("Not enough free space to start recording.");
                // The preview defaults to the first four channels, or fewer, in settings-tree
                // order.
                ArrayList<Integer> defaultChannels = new ArrayList<>();
                for (RoomAnalogArchive.Channel channel : channels) {
                    defaultChannels.add(channel.id);
                    if (defaultChannels.size() == 4) break;
                }
                preview.selectDefault(defaultChannels);
                // The archive exists only after the socket connects; whether it is non-null
                // decides which finalization branch runs below.
                archive = new RoomAnalogArchive(folder(id), channels, preview);
                activeArchive = archive;
                phase = "recording";
            }
            try (InputStream input = localSocket.getInputStream()) {
                long lastGrowthAtMs = SystemClock.elapsedRealtime();
                // nextAnalog returning false means the server closed the stream, which counts as a
                // failure.
                while (!stopping()) {
                    long before = archive.bytes();
                    if (!QServerLevels.nextAnalog(input, archive)) throw new IOException("QServer stream closed.");
                    // Watchdog on the monotonic clock: if data keeps arriving but the archive has
                    // not grown for more than 6,000 ms, the recording ends as a failure.
                    if (archive.bytes() != before) lastGrowthAtMs = SystemClock.elapsedRealtime();
                    if (SystemClock.elapsedRealtime() - lastGrowthAtMs > 6_000) {
                        throw new IOException("No prepared analog samples arrived.");
                    }
                }
            }
        } catch (RoomAnalogArchive.LimitReached limit) {
            // Reaching a limit is a normal end: its message becomes the notice and the phase stays
            // stopped.
            stopMessage = limit.getMessage();
        } catch (Exception error) {
            // After a stop request, an exception with an archive present is the expected result of
            // the closed socket and is ignored; before the archive exists every exception is a
            // failure, including a stop before the stream opened.
            if (!stopping() || archive == null) failure = error.getMessage();
        } finally {
            closeSocket(localSocket);
            if (archive != null) {
                // A close failure replaces any earlier failure message.
                try { archive.close(); } catch (IOException error) { failure = error.getMessage(); }
                // A run that stored no bytes is reported as a failure even without an exception.
                if (archive.bytes() == 0 && failure == null) failure = "No analog samples were recorded.";
                manifest = new JSObject();
                manifest.put("id", id);
                manifest.put("phase", failure == null ? "stopped" : "error");
                manifest.put("active", false);
                manifest.put("bytes", archive.bytes());
                manifest.put("channels", archive.describe());
                manifest.put("saved", false);
                manifest.put("error", failure);
                manifest.put("notice", stopMessage);
                manifest.put("host", host);
                try {
                    manifest.put("format", "meq.microq-analog-f64/1");
                    // The ledger digest is recorded for save to verify later; capture.json is
                    // written before latest.txt, so latest.txt never names a capture that lacks a
                    // manifest.
                    manifest.put("ledgerSha256", RoomAnalogArchive.sha256(new File(archive.folder, "blocks.jsonl")));
                    atomic(new File(archive.folder, "capture.json"), manifest.toString());
                    atomic(new File(root, "latest.txt"), id);
                } catch (Exception error) {
                    // Only the in-memory manifest reports this error; latest.txt may still point
                    // at an earlier capture.
                    manifest.put("phase", "error");
                    manifest.put("error", "Could not finalize MicroQ recording: " + error.getMessage());
                }
            } else {
                // Without an archive nothing is on disk, so this manifest exists only in memory
                // and is gone after a restart.
                manifest = new JSObject();
                manifest.put("id", id);
                manifest.put("phase", failure == null ? "stopped" : "error");
                manifest.put("active", false);
                manifest.put("bytes", 0);
                manifest.put("channels", new JSArray());
                manifest.put("saved", false);
                manifest.put("error", failure);
                manifest.put("notice", stopMessage);
                manifest.put("host", host);
            }
            // Clearing worker together with the lease release, under lock, is what stop and status
            // observe as the end of finalization.
            synchronized (lock) {
                last = manifest;
                activeArchive = null;
                socket = null;
                worker = null;
                RoomStreamLease.release(OWNER);
            }
        }
    }

    private boolean stopping() {
        // Read under lock so a stop set on another thread is seen by the worker.
        synchronized (lock) { return stopRequested; }
    }

    private Network wifi() throws IOException {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns the first network with Wi-Fi transport, in the order the platform lists them.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                return network;
        }
        throw new IOException("Connect the phone to the MicroQ Wi-Fi first.");
    }

    /**
     * Resolves through the given network's DNS and returns the first IPv4 address in a private
     * (site-local) or link-local range; without a network it always returns loopback.
     */
    private static InetAddress localAddress(Network network, String host) throws IOException {
        if (network == null) return InetAddress.getByName("127.0.0.1");
        for (InetAddress address : network.getAllByName(host)) {
            if (address instanceof Inet4Address && (address.isSiteLocalAddress() || address.isLinkLocalAddress()))
                return address;
        }
        throw new IOException("MicroQ must resolve to a local IPv4 address.");
    }

    private JSONObject request(Network network, InetAddress address, String path, int maxBytes) throws Exception {
        if (stopping()) throw new IOException("MicroQ recording cancelled.");
        // Plain HTTP to port 8080 on the resolved literal address, with no proxy, redirects or
        // caching; the body is capped at maxBytes and parsed as one JSON object.
        URL url = new URL("http", address.getHostAddress(), 8080, path);
        HttpURLConnection connection = network == null
            ? (HttpURLConnection) url.openConnection(Proxy.NO_PROXY)
            : (HttpURLConnection) network.openConnection(url, Proxy.NO_PROXY);
        try {
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Connection", "close");
            // Any status other than 200, including a redirect, is refused.
            if (connection.getResponseCode() != 200) {
                throw new IOException("QServer endpoint unavailable: " + path);
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The stop flag is checked between chunks so a cancel interrupts a large
                    // download.
                    if (stopping()) throw new IOException("MicroQ recording cancelled.");
                    // The cap is checked before writing; with a limit of 65,536, 61,440 bytes
                    // buffered and 8,192 just read, the total 69,632 fails.
                    if (output.size() + read > maxBytes) {
                        throw new IOException("QServer response exceeds limit.");
                    }
                    output.write(buffer, 0, read);
                }
            }
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    private static List<RoomAnalogArchive.Channel> channels(JSONObject root) throws IOException {
        // The root must carry these exact identifiers and SettingsApplied true before any channels
        // are collected.
        if (root.optInt("ItemNameIdentifier") != 30100 || root.optInt("ItemTypeIdentifier", -1) != 0
            || !root.optBoolean("SettingsApplied")) {
            throw new IOException("Confirm applied MicroQ streaming settings in QAcquire.");
        }
        // The master rate resolves channel rates that are declared relative to it.
        JSONObject master = field(root, "Settings", "Master Sampling Rate");
        ArrayList<RoomAnalogArchive.Channel> channels = new ArrayList<>();
        // Depth-first walk; the LinkedHashSet collects channel ids to catch repeats.
        collect(root, new ArrayList<>(), master, new LinkedHashSet<>(), channels);
        if (channels.isEmpty()) throw new IOException("Enable supported analog streaming inputs in QAcquire.");
        return channels;
    }

    private static void collect(JSONObject node, List<JSONObject> ancestors, JSONObject master,
        Set<Integer> ids, List<RoomAnalogArchive.Channel> channels) throws IOException {
        // More than 32 ancestors ends the walk with an error, bounding recursion depth.
        if (ancestors.size() > 32) throw new IOException("MicroQ settings tree is too deeply nested.");
        // A node with SettingsApplied false is skipped along with its subtree; a missing flag
        // counts as applied.
        if (!node.optBoolean("SettingsApplied", true)) return;
        // The node is pushed onto ancestors first, so the rate search below starts at the node
        // itself.
        ancestors.add(node);
        int itemNameId = node.optInt("ItemNameIdentifier");
        JSONObject state = field(node, "Data", "Streaming State");
        // A node becomes a channel only when its type and name identifiers match these values and
        // the selected Streaming State entry has Id 1.
        if (node.optInt("ItemTypeIdentifier") == 4 && (itemNameId == 7 || itemNameId == 15 || itemNameId == 30 || itemNameId == 33)
            && state != null && state.optInt("Id") == 1) {
            double rate = Double.NaN;
            // Walks from the node toward the root; the nearest node with a rate field decides, and
            // the loop breaks there even if the unit is not understood, leaving NaN and failing
            // below.
            for (int index = ancestors.size() - 1; index >= 0; index--) {
                JSONObject ancestor = ancestors.get(index);
                JSONObject field = field(ancestor, "Settings", "Sample Rate");
                if (field == null && itemNameId == 7) field = field(ancestor, "Settings", "ICP Channel Sample Rate");
                if (field == null) continue;
                double declared = field.optDouble("Numeric");
                // A rate in Hz is used directly; otherwise it is derived from the master rate,
                // e.g. master 51,200 Hz with "MSR Divide by " and 4 gives 12,800 Hz, with "MSR
                // Multiplied by " and 2 gives 102,400 Hz.
                if ("Hz".equals(field.optString("SIUnit"))) {
                    rate = declared;
                } else if (master != null && "Hz".equals(master.optString("SIUnit"))) {
                    String description = field.optString("Description");
                    if (description.startsWith("MSR Divide by ")) rate = master.optDouble("Numeric") / declared;
                    if (description.startsWith("MSR Multiplied by ")) rate = master.optDouble("Numeric") * declared;
                }
                break;
            }
            int id = node.optInt("ItemId", -1);
            // The rate must be finite, positive and no more than 5,000,000.
            if (!Double.isFinite(rate) || rate <= 0 || rate > 5_000_000) {
                throw new IOException("Unknown native sample rate for MicroQ input " + id + ".");
            }
            // A negative id, an id already in the set, or a 257th channel all fail the whole walk.
            if (id < 0 || !ids.add(id) || ids.size() > 256) {
                throw new IOException("Invalid, duplicate, or excessive analog input identities.");
            }
            String userName = node.optString("UserDefinedName", "");
            // A blank user name falls back to ItemName, then to "CH" plus the id, e.g. "CH12".
            String label = userName.trim().isEmpty() ? node.optString("ItemName", "CH" + id) : userName;
            channels.add(new RoomAnalogArchive.Channel(id, label, rate));
        }

        JSONArray children = node.optJSONArray("Children");
        for (int index = 0; children != null && index < children.length(); index++) {
            JSONObject child = children.optJSONObject(index);
            if (child != null) collect(child, ancestors, master, ids, channels);
        }
        // Popping after the children means sibling subtrees do not see this node as an ancestor.
        ancestors.remove(ancestors.size() - 1);
    }

    /**
     * Finds the first entry named name in the group array; if it lists SupportedValues, returns
     * the one whose Id equals the entry's Value, otherwise the entry itself. The defaults -1 and
     * -2 keep two missing keys from matching.
     */
    private static JSONObject field(JSONObject node, String group, String name) {
        JSONArray values = node.optJSONArray(group);
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject value = values.optJSONObject(index);
            if (value == null || !name.equals(value.optString("Name"))) continue;
            JSONArray supported = value.optJSONArray("SupportedValues");
            for (int candidate = 0; supported != null && candidate < supported.length(); candidate++) {
                JSONObject item = supported.optJSONObject(candidate);
                if (item != null && item.optInt("Id", -1) == value.optInt("Value", -2)) return item;
            }
            return value;
        }
        return null;
    }

    /**
     * Only the lowercase canonical UUID form that start generates is accepted, so an id cannot
     * contain path separators or leave root.
     */
    private File folder(String captureId) throws IOException {
        if (captureId == null || !captureId.matches(
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            throw new IOException("Invalid MicroQ capture identity.");
        }
        return new File(root, captureId);
    }

    private JSObject loadManifest(String captureId, boolean requireSaved) throws Exception {
        File folder = folder(captureId);
        File manifestFile = new File(folder, "capture.json");
        JSObject manifest = new JSObject(new String(new AtomicFile(manifestFile).readFully(), StandardCharsets.UTF_8));
        // The id inside the manifest must match the folder it was read from.
        if (!captureId.equals(manifest.getString("id"))) throw new IOException("Capture identity mismatch.");
        boolean saved;
        try {
            // Saved only when saved.sha256 holds exactly the current SHA-256 of capture.json; a
            // missing seal file either fails the call or counts as unsaved, depending on
            // requireSaved.
            saved = new String(new AtomicFile(new File(folder, "saved.sha256")).readFully(),
                StandardCharsets.UTF_8).equals(RoomAnalogArchive.sha256(manifestFile));
        } catch (IOException missing) {
            if (requireSaved) throw new IOException("Save this capture before opening its samples.");
            saved = false;
        }
        if (requireSaved && !saved) throw new IOException("The saved capture manifest changed.");
        manifest.put("saved", saved);
        return manifest;
    }

    private static void verify(File folder, String name, String digest, long bytes) throws IOException {
        File file = new File(folder, name);
        // A negative bytes skips the length check; a null digest always fails.
        if ((bytes >= 0 && file.length() != bytes) || digest == null || !digest.equals(RoomAnalogArchive.sha256(file))) {
            throw new IOException("Archive integrity check failed for " + name + ".");
        }
    }

    private static void atomic(File file, String value) throws IOException {
        // AtomicFile writes a new copy and commits it in finishWrite, so readers see the old or
        // new content, never a partial write; failWrite discards the new copy.
        AtomicFile atomic = new AtomicFile(file);
        FileOutputStream output = atomic.startWrite();
        try {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            atomic.finishWrite(output);
        } catch (IOException error) {
            atomic.failWrite(output);
            throw error;
        }
    }

    private static void closeSocket(Socket socket) {
        // Close errors are ignored, and closing an already closed socket has no effect, so
        // requestStop and capture may both close it.
        if (socket != null) try { socket.close(); } catch (IOException ignored) { }
    }
}
