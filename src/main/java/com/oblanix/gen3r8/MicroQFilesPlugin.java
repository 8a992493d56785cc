/*
 * Lets a Capacitor app browse and copy recording folders from a MicroQ over Wi-Fi, checking its
 * state over HTTP on port 8080 and reading its files through FtpReadOnly. Calls from JavaScript
 * queue their slow work on one single-thread executor, so listing, downloading, inventory and
 * deletion run one after another. The volatile downloading flag and the jobs map let quick calls
 * refuse work or report progress while a download runs. Each download gets a UUID folder holding
 * job.json and, on success, an original folder and a manifest of SHA-256 hashes that
 * verifyOriginal can recheck. Listing and downloading call wifi, stopped and deviceSerial in that
 * order before touching FTP.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MicroQFiles")
public class MicroQFilesPlugin extends Plugin {
    /**
     * One thread runs the queued tasks, so a running download holds the worker until it ends and
     * any task queued behind it waits.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps a job id to the JSONObject that the worker keeps updating during a download; readers
     * lock on that object before copying it. Jobs read back from job.json are cached here as well.
     */
    private final Map<String, JSONObject> jobs = new ConcurrentHashMap<>();
    /**
     * Set under synchronized(this) in download and cleared in that task's finally block; other
     * methods read it without locking, only to refuse early.
     */
    private volatile boolean downloading = false;

    /**
     * Returns the first network that reports Wi-Fi transport, so that sockets and HTTP requests
     * bound to it reach the device even when another network is the default route. Throws if none
     * is found.
     */
    private Network wifi() throws IOException {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return candidate;
            }
        }
        throw new IOException("Connect to the MicroQ Wi-Fi first");
    }

    private static void host(String value) throws IOException {
        if (value == null || !value.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?")) {
            throw new IOException("Invalid device address");
        }
    }

    /**
     * Builds the socket factory that FtpReadOnly uses to open its connections, so every FTP
     * connection goes over the chosen Wi-Fi network.
     */
    private FtpReadOnly.Connector connector(Network network) {
        return (host, port) -> {
            InetAddress selected = null;
            // The name is resolved through the Wi-Fi network, and the first IPv4 address that Java
            // classes as site-local (10/8, 172.16/12, 192.168/16) or link-local (169.254/16) is
            // chosen.
            for (InetAddress address : network.getAllByName(host)) {
                if (address instanceof Inet4Address && (address.isSiteLocalAddress() || address.isLinkLocalAddress())) {
                    selected = address;
                    break;
                }
            }
            if (selected == null) throw new IOException("Device must resolve to local IPv4");
            // The socket is bound to the network before it connects: 5 s to connect, then 10 s
            // allowed for each read.
            Socket socket = new Socket();
            try {
                network.bindSocket(socket);
                socket.connect(new InetSocketAddress(selected, port), 5000);
                socket.setSoTimeout(10000);
                return socket;
            } catch (IOException connectFailure) {
                // The socket is closed before the failure is rethrown, so a failed connect leaves
                // no open socket behind.
                socket.close();
                throw connectFailure;
            }
        };
    }

    /**
     * Queries /recording/state/ and returns normally only when the Settings array holds a
     * RecordingState entry whose Value is 0. A missing entry, another status code, or any other
     * value throws, and redirects are not followed.
     */
    private void stopped(String host, Network network) throws Exception {
        host(host);
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(
                new URL("http", host, 8080, "/recording/state/")
        );
        try {
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Connection", "close");
            if (connection.getResponseCode() != 200) throw new IOException("Cannot confirm device is stopped");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    // The size is checked before each write, so the buffered body never goes past
                    // 64 KiB.
                    if (bytes.size() + count > 65536) throw new IOException("Recording state response too large");
                    bytes.write(buffer, 0, count);
                }
            }
            boolean stopped = false;
            JSONArray values = new JSONObject(bytes.toString("UTF-8")).getJSONArray("Settings");
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                // If several RecordingState entries appear, the last one decides.
                if (value.optString("Name").equals("RecordingState")) stopped = value.getInt("Value") == 0;
            }
            if (!stopped) throw new IOException("Stop MicroQ recording and pre-run before browsing or downloading device files");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads the header's ChannelGroups, keeping only groups of Type 0. It counts distinct
     * ChannelId values across all their data groups. Each segment spans t0 to t0 + NumberOfValues
     * / ClockRate, and the duration is the latest end minus the earliest start. Example at 1000
     * Hz: t0=10 with 2000 values ends at 12, and t0=12.5 with 500 values ends at 13, giving 3.0 s.
     */
    private static void summary(JSONObject target, JSONObject header) throws Exception {
        Set<Integer> channels = new HashSet<>();
        JSONArray groups = header.optJSONArray("ChannelGroups");
        double earliest = Double.POSITIVE_INFINITY;
        double latest = Double.NEGATIVE_INFINITY;
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                if (group.optInt("Type", -1) != 0) continue;
                JSONArray dataGroups = group.optJSONArray("DataGroups");
                if (dataGroups == null) continue;
                for (int j = 0; j < dataGroups.length(); j++) {
                    JSONObject data = dataGroups.getJSONObject(j);
                    JSONArray ids = data.optJSONArray("Channels");
                    if (ids != null) for (int k = 0; k < ids.length(); k++) channels.add(ids.getJSONObject(k).getInt("ChannelId"));
                    double rate = data.optDouble("ClockRate", 0);
                    JSONArray segments = data.optJSONArray("Segments");
                    // A data group with no positive clock rate or no segments still adds its
                    // channels but adds no time.
                    if (rate <= 0 || segments == null) continue;
                    for (int k = 0; k < segments.length(); k++) {
                        JSONObject segment = segments.getJSONObject(k);
                        double start = segment.optDouble("t0", Double.NaN);
                        double values = segment.optDouble("NumberOfValues", 0);
                        if (Double.isFinite(start) && values > 0) {
                            earliest = Math.min(earliest, start);
                            latest = Math.max(latest, start + values / rate);
                        }
                    }
                }
            }
        }
        // Both fields are left out instead of being written as zero: channelCount when no channel
        // was found, durationSeconds when no segment gave a positive span.
        if (!channels.isEmpty()) target.put("channelCount", channels.size());
        if (Double.isFinite(earliest) && Double.isFinite(latest) && latest > earliest) {
            target.put("durationSeconds", latest - earliest);
        }
    }

    /**
     * Checks the device and opens FTP on the worker, then lists each root directory as one
     * recording. A folder's header metadata comes from a per-device cache file, unless
     * forceMetadata is set or the folder has no cache entry. The cache file is rewritten holding
     * only the folders seen in this listing, so folders deleted on the device drop out of it.
     */
    @PluginMethod
    public void listRecordings(PluginCall call) {
        String host = call.getString("host");
        boolean forceMetadata = call.getBoolean("forceMetadata", false);
        // Only a quick refusal: this method never sets the flag, and it relies on the single
        // worker to keep its work apart from a download.
        if (downloading) { call.reject("A download is running"); return; }
        worker.execute(() -> {
            // These are declared final so that ftp can serve as the resource of the later try
            // (ftp), which needs a final or effectively final variable.
            final String deviceSerial;
            final JSONObject freshDisplayFolders;
            final JSONArray recordings;
            final FtpReadOnly ftp;
            JSONObject cachedDisplayFolders;
            final File cacheFile;
            try {
                Network network = wifi();
                stopped(host, network);
                deviceSerial = deviceSerial(host, network);
                // The cache name hashes the serial and the lower-cased host, so each device and
                // address pair gets its own 64-hex-character file.
                byte[] identityHash = MessageDigest.getInstance("SHA-256").digest(
                        (deviceSerial + "\n" + host.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8)
                );
                cacheFile = new File(getContext().getFilesDir(), "microq-catalog-" + hex(identityHash) + ".json");
                cachedDisplayFolders = new JSONObject();
                try {
                    JSONObject cache = readJson(cacheFile);
                    // The serial and host stored inside the file are checked again before its
                    // folders are trusted.
                    if (cache.optString("deviceSerial").equals(deviceSerial)
                            && cache.optString("host").equalsIgnoreCase(host)) {
                        cachedDisplayFolders = cache.getJSONObject("folders");
                    }
                } catch (Exception ignored) { /* a missing or unreadable cache is ignored */ }
                freshDisplayFolders = new JSONObject();
                recordings = new JSONArray();
                ftp = new FtpReadOnly(host, connector(network));
            } catch (Exception failure) {
                // A failure while checking Wi-Fi, device state, identity or cache rejects the call
                // before any FTP listing starts.
                call.reject(failure.getMessage());
                return;
            }
            int cacheHits = 0;
            try (ftp) {
                List<FtpReadOnly.Entry> folders = ftp.list("");
                // If the root holds more than 1000 entries, the whole listing is rejected and
                // nothing is returned.
                if (folders.size() > 1000) throw new IOException("Root listing exceeds1000entries");
                for (FtpReadOnly.Entry entry : folders) {
                    if (!entry.directory) continue;
                    JSONObject cached = forceMetadata ? null : cachedDisplayFolders.optJSONObject(entry.name);
                    JSONObject display;
                    if (cached != null) {
                        // A copy is made so that metadataCached and deviceSerial go only into the
                        // returned entry, while the cached object goes back into the cache
                        // unchanged.
                        display = new JSONObject(cached.toString());
                        display.put("metadataCached", true);
                        freshDisplayFolders.put(entry.name, cached);
                        cacheHits++;
                    } else {
                        // Defaults to the folder name and a null start time, which stay in place
                        // when there is no theader.json or it cannot be read.
                        display = new JSONObject();
                        display.put("folder", entry.name);
                        display.put("name", entry.name);
                        display.put("startTime", JSONObject.NULL);
                        display.put("metadataCached", false);
                        try {
                            for (FtpReadOnly.Entry child : ftp.list(entry.name)) {
                                if (child.directory || !child.name.equals("theader.json")) continue;
                                // Only the first theader.json is read, capped at 256 KiB, and the
                                // loop breaks after it.
                                byte[] bytes = ftp.readSmall(entry.name + "/" + child.name, 256 * 1024);
                                JSONObject header = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                                display.put("name", header.optString("Name", entry.name));
                                display.put("startTime", header.optString("StartTime", null));
                                summary(display, header);
                                // Only finished recordings are cached (MoResult 0 and a non-empty
                                // StopTime), so headers of unfinished or failed ones are read
                                // again on each listing.
                                if (header.optInt("MoResult", -1) == 0 && !header.optString("StopTime").isEmpty()) {
                                    freshDisplayFolders.put(entry.name, new JSONObject(display.toString()));
                                }
                                break;
                            }
                        } catch (Exception metadataFailure) {
                            // A header failure keeps the folder in the list, marked with a
                            // warning, instead of failing the whole call.
                            display.put("metadataWarning", "Header label unavailable: " + metadataFailure.getMessage());
                        }
                    }
                    display.put("deviceSerial", deviceSerial);
                    recordings.put(display);
                }
            } catch (Exception failure) { call.reject(failure.getMessage()); return; }
            JSObject result = new JSObject();
            result.put("recordings", recordings); result.put("deviceSerial", deviceSerial);
            result.put("metadataCacheHits", cacheHits); result.put("freshRootListing", true);
            result.put("method", "Read-only FTP; device files unchanged");
            // A failed cache write does not fail the listing; it only adds a warning to the
            // result.
            try {
                writeJson(cacheFile, new JSONObject().put("deviceSerial", deviceSerial).put("host", host)
                        .put("folders", freshDisplayFolders));
            } catch (Exception cacheFailure) {
                result.put("metadataCacheWarning", "Local metadata cache could not be saved");
            }
            call.resolve(result);
        });
    }

    private File base() { return new File(getContext().getFilesDir(), "microq-downloads"); }

    /**
     * Accepts only the lowercase 8-4-4-4-12 hex form that UUID.randomUUID().toString() produces.
     * It then checks that the canonical folder sits directly under microq-downloads, so an input
     * like "../x" is refused.
     */
    private File jobFolder(String jobId) throws IOException {
        if (jobId == null || !jobId.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IOException("Invalid local recording ID");
        }
        File root = base().getCanonicalFile();
        File folder = new File(root, jobId).getCanonicalFile();
        if (!folder.getParentFile().equals(root)) throw new IOException("Invalid local recording path");
        return folder;
    }

    private static void writeJson(File target, JSONObject value) throws Exception {
        // Write to a temporary file first, then rename it over the target.
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        // Passing false truncates any leftover temporary file, and sync pushes the bytes to
        // storage before the rename puts them under the target name.
        try (FileOutputStream output = new FileOutputStream(temporary, false)) {
            output.write(value.toString(2).getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // renameTo reports failure by returning false rather than by throwing, hence the explicit
        // check.
        if (!temporary.renameTo(target)) throw new IOException("Cannot persist local metadata");
    }

    /**
     * The job's folder is derived from its localId, which jobFolder checks again on every write.
     */
    private void persist(JSONObject job) throws Exception {
        writeJson(new File(jobFolder(job.getString("localId")), "job.json"), job);
    }

    private static JSONObject readJson(File file) throws Exception {
        // The length is checked before reading. A missing file reports length 0, so it passes this
        // check and then fails when the stream is opened.
        if (file.length() > 8 * 1024 * 1024L) throw new IOException("Local metadata too large");
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) bytes.write(buffer, 0, count);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /**
     * Runs on the calling thread instead of the worker, so it can report progress while a download
     * holds the worker.
     */
    @PluginMethod
    public void getDownload(PluginCall call) {
        try {
            String jobId = call.getString("jobId");
            JSONObject job = jobs.get(jobId);
            if (job == null) {
                job = readJson(new File(jobFolder(jobId), "job.json"));
                // A job that is not held in memory is no longer running; report it
                // as interrupted and unverified.
                if (!job.optBoolean("complete")) {
                    job.put("phase", "interrupted"); job.put("complete", true); job.put("verified", false);
                    job.put("error", "Transfer interrupted; partial files retained unverified");
                }
                // The interrupted marking is kept only in memory and is not written back to
                // job.json.
                jobs.put(jobId, job);
            }
            // The lock matches the one the worker holds while it updates progress, so the snapshot
            // never shows a half-applied update.
            synchronized (job) { call.resolve(new JSObject(job.toString())); }
        } catch (Exception failure) { call.reject(failure.getMessage()); }
    }

    @PluginMethod
    public void localDownloads(PluginCall call) {
        // Queued on the worker, so while a download runs this waits until that download finishes.
        worker.execute(() -> {
            try {
                JSONArray list = new JSONArray();
                File[] children = base().listFiles();
                if (children != null) {
                    if (children.length > 1000) throw new IOException("Local download inventory exceeds1000jobs");
                    for (File child : children) {
                        try {
                            // Entries that are not UUID-named, or whose job.json cannot be read,
                            // are skipped silently by the empty catch.
                            File safeJobFolder = jobFolder(child.getName());
                            JSONObject job = jobs.get(child.getName());
                            if (job == null) {
                                job = readJson(new File(safeJobFolder, "job.json"));
                                if (!job.optBoolean("complete")) {
                                    job.put("complete", true); job.put("verified", false); job.put("phase", "interrupted");
                                    job.put("error", "Transfer interrupted; partial original retained unverified");
                                }
                                jobs.put(child.getName(), job);
                            }
                            list.put(new JSONObject(job.toString()));
                        } catch (Exception ignored) {}
                    }
                }
                JSObject result = new JSObject(); result.put("downloads", list); call.resolve(result);
            } catch (Exception failure) { call.reject(failure.getMessage()); }
        });
    }

    /**
     * Removes a job's download folder and any export folder with the same id, after the same check
     * against a running download that listRecordings makes.
     */
    @PluginMethod
    public void deleteLocal(PluginCall call) {
        String jobId = call.getString("localId", "");
        if (downloading) { call.reject("Finish the active download before removing a local copy"); return; }
        worker.execute(() -> {
            try {
                File folder = jobFolder(jobId);
                // For a job not held in memory, job.json must still be readable; otherwise the
                // call is rejected.
                JSONObject job = jobs.containsKey(jobId) ? jobs.get(jobId) : readJson(new File(folder, "job.json"));
                // Only finished jobs, whether completed, failed or interrupted, can be removed. A
                // running download is also refused up front; a job not held in memory is no
                // longer running, so it was interrupted.
                if (jobs.containsKey(jobId) && !job.optBoolean("complete")) throw new IOException("This download is not complete");
                File exportRoot = new File(getContext().getFilesDir(), "microq-exports").getCanonicalFile();
                // The export folder is derived from the same already-checked id, and its canonical
                // parent must be microq-exports itself.
                File exportFolder = new File(exportRoot, jobId).getCanonicalFile();
                if (!exportFolder.getParentFile().equals(exportRoot)) throw new IOException("Invalid local export path");
                erase(folder, folder);
                // The export folder is optional, while the download folder is always erased.
                if (exportFolder.exists()) erase(exportFolder, exportFolder);
                // The job leaves the in-memory map only after its files are gone, so a failed
                // erase keeps it visible.
                jobs.remove(jobId);
                JSObject result = new JSObject(); result.put("removed", true);
                result.put("deviceOriginalUntouched", true); call.resolve(result);
            } catch (Exception failure) { call.reject(failure.getMessage()); }
        });
    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs. Every item
     * is first resolved to its canonical path and must equal the root or lie below it. A symlink
     * that resolves outside the root therefore throws instead of being followed.
     */
    private static void erase(File approvedRoot, File item) throws IOException {
        File canonical = item.getCanonicalFile();
        if (!canonical.equals(approvedRoot.getCanonicalFile()) && !canonical.getPath().startsWith(
                approvedRoot.getCanonicalPath() + File.separator
        )) throw new IOException("Local removal escaped its recording directory");
        if (item.isDirectory()) {
            File[] children = item.listFiles();
            if (children == null) throw new IOException("Cannot read local copy");
            for (File child : children) erase(approvedRoot, child);
        }
        // An item that is already gone is passed over rather than treated as an error.
        if (item.exists() && !item.delete()) throw new IOException("Cannot remove local copy");
    }

    /**
     * Holds a path relative to the recording folder, joined with "/", and the size that the remote
     * listing reported.
     */
    private static class SourceFile { String path; long bytes; SourceFile(String path, long bytes) { this.path = path; this.bytes = bytes; } }

    /**
     * Walks the recording tree over FTP. Depth starts at 0, and anything below 16 levels throws.
     * Each directory is added before its contents, so parents come before children in directories.
     * Example: folder "Rec1" with current "a/b" lists "Rec1/a/b" and records children as
     * "a/b/name".
     */
    private void inventory(FtpReadOnly ftp, String folder, String current, int depth, List<SourceFile> files, List<String> directories) throws Exception {
        if (depth > 16) throw new IOException("Recording folder exceeds16directorylevels");
        for (FtpReadOnly.Entry entry : ftp.list(folder + (current.isEmpty() ? "" : "/" + current))) {
            String relative = current.isEmpty() ? entry.name : current + "/" + entry.name;
            if (entry.directory) {
                // The limit of 10000 applies to directories and to files separately, and the check
                // runs after each addition.
                directories.add(relative); if (directories.size() > 10000) throw new IOException("Recording has too many directories");
                inventory(ftp, folder, relative, depth + 1, files, directories);
            } else {
                files.add(new SourceFile(relative, entry.bytes));
                if (files.size() > 10000) throw new IOException("Recording exceeds10000files");
            }
        }
    }

    /**
     * Reads /system/settings/ and returns the Value of the first Info entry named SerialNumber.
     * The response must carry ItemNameIdentifier 30100, or the address is rejected as not a
     * MicroQ. The host is not checked here; both callers run stopped first, which checks it.
     */
    private String deviceSerial(String host, Network network) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(
                new URL("http", host, 8080, "/system/settings/")
        );
        connection.setConnectTimeout(5000); connection.setReadTimeout(10000); connection.setInstanceFollowRedirects(false);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("MicroQ identity unavailable");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1;) {
                    // The body is capped at 2 MiB, checked before each write.
                    if (bytes.size() + count > 2 * 1024 * 1024) throw new IOException("Identity response too large");
                    bytes.write(buffer, 0, count);
                }
            }
            JSONObject settings = new JSONObject(bytes.toString("UTF-8"));
            if (settings.optInt("ItemNameIdentifier") != 30100) {
                throw new IOException("Address is not a MicroQ");
            }
            JSONArray values = settings.optJSONArray("Info");
            if (values != null) for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.getJSONObject(i);
                if (value.optString("Name").equals("SerialNumber")) return value.getString("Value");
            }
            throw new IOException("MicroQ serial identity unavailable");
        } finally { connection.disconnect(); }
    }

    /**
     * Resolves with the new job id as soon as the job is recorded. The copy then runs on the
     * worker, and its progress and outcome are reported only through the job state.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String host = call.getString("host"); String folder = call.getString("folder");
        String localLabel = call.getString("label", "").trim();
        if (localLabel.length() > 256) { call.reject("Local label exceeds256characters"); return; }
        // Testing and setting the flag under one lock means two concurrent calls cannot both start
        // a download.
        synchronized (this) { if (downloading) { call.reject("A download is already running"); return; } downloading = true; }
        worker.execute(() -> {
            JSONObject job = null; boolean resolved = false;
            try {
                FtpReadOnly.safeName(folder); Network network = wifi(); stopped(host, network);
                String serial = deviceSerial(host, network);
                String initiatingSerial = call.getString("deviceSerial", "");
                // A serial that came from an earlier listing must match the device now answering,
                // so the copy cannot come from another unit at the same address. An empty value
                // skips this check.
                if (initiatingSerial != null && !initiatingSerial.isEmpty() && !initiatingSerial.equals(serial)) {
                    throw new IOException("MicroQ identity changed; reconnect before downloading");
                }
                String id = UUID.randomUUID().toString(); File destination = jobFolder(id);
                // mkdirs returns false when the folder already exists, so a fresh folder is
                // required for each job.
                if (!destination.mkdirs()) throw new IOException("Cannot create unique private destination");
                job = new JSONObject(); job.put("jobId", id); job.put("localId", id);
                job.put("name", localLabel.isEmpty() ? folder : localLabel); job.put("displayName", localLabel.isEmpty() ? folder : localLabel);
                job.put("localLabel", localLabel); job.put("originalName", folder); job.put("folder", folder);
                job.put("complete", false); job.put("verified", false); job.put("phase", "inventory");
                job.put("bytesReceived", 0); job.put("totalBytes", JSONObject.NULL);
                job.put("source", new JSONObject().put("host", host).put("folder", folder).put("deviceSerial", serial));
                // job.json is written before the call resolves, so getDownload and localDownloads
                // can find the job on disk as well as in memory.
                jobs.put(id, job); persist(job);
                JSObject started = new JSObject(); started.put("jobId", id); started.put("localId", id); call.resolve(started); resolved = true;
                downloadOriginal(host, folder, network, destination, job);
            } catch (Exception failure) {
                // After the early resolve, a failure can no longer reject the call, so it is
                // recorded in the job as phase error instead.
                if (!resolved) call.reject(failure.getMessage());
                if (job != null) try {
                    // The error state is written to job.json; if that write fails too, the failure
                    // is dropped.
                    synchronized (job) { job.put("complete", true); job.put("phase", "error"); job.put("verified", false); job.put("error", failure.getMessage()); persist(job); }
                } catch (Exception ignored) {}
            } finally { downloading = false; }
        });
    }

    /**
     * First confirms that the folder still exists at the root, then takes an inventory and checks
     * the total size against free space. It then creates the directories and copies each file
     * while hashing it. After the copy it checks again that the device is stopped and has the same
     * serial, and only then writes the manifest and marks the job complete and verified.
     */
    private void downloadOriginal(String host, String folder, Network network, File destination, JSONObject job) throws Exception {
        List<SourceFile> source = new ArrayList<>(); List<String> directories = new ArrayList<>();
        try (FtpReadOnly ftp = new FtpReadOnly(host, connector(network))) {
            boolean present = false; for (FtpReadOnly.Entry entry : ftp.list(""))
                if (entry.directory && entry.name.equals(folder)) present = true;
            if (!present) throw new IOException("Selected recording folder no longer exists");
            inventory(ftp, folder, "", 0, source, directories); long total = 0;
            for (SourceFile item : source) {
                // The overflow test runs before the addition: with total at Long.MAX_VALUE - 5, a
                // 6-byte file throws instead of wrapping to a negative total.
                if (item.bytes > Long.MAX_VALUE - total) throw new IOException("Recording size overflow"); total += item.bytes;
            }
            if (source.isEmpty()) throw new IOException("Recording contains no files");
            // Keeps 16 MiB of storage free beyond the size of the recording.
            if (total > destination.getUsableSpace() - 16L * 1024 * 1024) throw new IOException("Not enough phone storage for complete original");
            synchronized (job) { job.put("totalBytes", total); job.put("phase", "downloading"); persist(job); }
            File original = new File(destination, "original"); if (!original.mkdir()) throw new IOException("Original destination already exists");
            for (String relative : directories) {
                File directory = new File(original, relative);
                // Each directory must resolve inside original, and mkdirs must actually create it.
                // This works because inventory lists parents first and the tree starts out empty.
                if (!directory.getCanonicalPath().startsWith(original.getCanonicalPath() + File.separator) || !directory.mkdirs()) {
                    throw new IOException("Cannot create original directory");
                }
            }
            // Single-element arrays act as mutable counters that the progress lambda can change.
            JSONArray files = new JSONArray(); final long[] received = new long[] { 0 }; final long[] lastWrite = new long[] { 0 };
            for (SourceFile item : source) {
                File target = new File(original, item.path);
                if (!target.getCanonicalPath().startsWith(original.getCanonicalPath() + File.separator) || !target.createNewFile()) throw new IOException("Unsafe/existing destination file");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (FileOutputStream stream = new FileOutputStream(target); DigestOutputStream hashed = new DigestOutputStream(stream, digest)) {
                    // Each chunk callback adds to the running byte count across all files and
                    // stores it in the job. job.json is rewritten at most once a second, so
                    // progress on disk can lag behind memory.
                    ftp.download(folder + "/" + item.path, hashed, item.bytes, chunk -> {
                        received[0] += chunk; synchronized (job) {
                            try { job.put("bytesReceived", received[0]); if (System.currentTimeMillis() - lastWrite[0] > 1000) { persist(job); lastWrite[0] = System.currentTimeMillis(); } }
                            catch (Exception failure) { throw new IOException("Cannot persist transfer progress", failure); }
                        }
                    });
                    // The file is synced to storage before its size is checked and its hash
                    // recorded.
                    stream.getFD().sync();
                }
                if (target.length() != item.bytes) throw new IOException("Downloaded file size differs from remote LIST");
                files.put(new JSONObject().put("path", item.path).put("bytes", item.bytes).put("sha256", hex(digest.digest())));
            }
            JSONObject sourceJson = job.getJSONObject("source"); File header = new File(original, "theader.json");
            // A downloaded theader.json replaces the source name and start time, and adds channel
            // and duration summaries. The display name follows the header name only when no local
            // label was given.
            if (header.isFile()) synchronized (job) {
                JSONObject headerJson = readJson(header); sourceJson.put("name", headerJson.optString("Name", folder)); sourceJson.put("originalName", headerJson.optString("Name", folder));
                sourceJson.put("startTime", headerJson.optString("StartTime", null)); sourceJson.put("headerStartTime", headerJson.optString("StartTime", null));
                summary(job, headerJson); summary(sourceJson, headerJson); job.put("originalName", sourceJson.getString("name"));
                job.put("headerStartTime", headerJson.optString("StartTime", null));
                String defaultName = job.optString("localLabel").isEmpty() ? sourceJson.getString("name") : job.getString("localLabel");
                job.put("name", defaultName); job.put("displayName", defaultName);
            }
            // The device is checked again after the copy, so the files are known to come from one
            // stopped device with the serial recorded at the start.
            stopped(host, network); if (!deviceSerial(host, network).equals(job.getJSONObject("source").getString("deviceSerial"))) {
                throw new IOException("MicroQ identity changed during download");
            }
            // The manifest is written only after every file has been copied, size-checked and
            // hashed. Its verified flag is what verifyOriginal later requires.
            JSONObject manifest = new JSONObject().put("displayName", job.optString("displayName")).put("originalName", job.optString("originalName")).put("headerStartTime", job.optString("headerStartTime"))
                    .put("folder", folder).put("schemaVersion", 1).put("verified", true).put("localId", job.getString("localId"))
                    .put("source", sourceJson).put("totalBytes", total).put("files", files).put("directories", new JSONArray(directories))
                    .put("verification", "Each remote LIST size checked; local SHA-256 recorded. No remote hash supplied; no device files modified.");
            writeJson(new File(destination, "original-manifest.json"), manifest);
            // This final write sets bytesReceived to the exact total, whatever the progress writes
            // held before.
            synchronized (job) { job.put("phase", "complete"); job.put("complete", true); job.put("verified", true); job.put("bytesReceived", total); job.put("manifest", "original-manifest.json"); persist(job); }
        }
    }

    /**
     * Writes two lowercase hex digits per byte; masking with 255 stops negative bytes from
     * sign-extending, so (byte) -1 gives "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) output.append(String.format(Locale.ROOT, "%02x", value & 255));
        return output.toString();
    }

    /**
     * Checks a kept copy against its manifest. Each listed file must exist inside original with
     * the recorded size and SHA-256, and the files on disk must match the listed paths exactly, so
     * an extra or missing file fails. The summed sizes must also equal totalBytes.
     */
    public static JSONObject verifyOriginal(File destination) throws Exception {
        File original = new File(destination, "original").getCanonicalFile();
        if (!original.getParentFile().equals(destination.getCanonicalFile()) || !original.isDirectory()) {
            throw new IOException("Invalid retained original path");
        }
        JSONObject manifest = readJson(new File(destination, "original-manifest.json"));
        if (!manifest.optBoolean("verified")) throw new IOException("Original download was not verified");
        JSONArray files = manifest.getJSONArray("files");
        Set<String> expected = new HashSet<>(); long total = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i); String relative = item.getString("path");
            // A path listed twice would let one file count twice toward the total, so duplicates
            // are rejected outright.
            if (!expected.add(relative)) throw new IOException("Duplicate manifest file");
            File file = new File(original, relative).getCanonicalFile();
            if (!file.getPath().startsWith(original.getPath() + File.separator) || !file.isFile() || file.length() != item.getLong("bytes")) {
                throw new IOException("Missing or changed original file");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1;) digest.update(buffer, 0, count);
            }
            if (!hex(digest.digest()).equals(item.getString("sha256"))) throw new IOException("Original hash verification failed");
            total += file.length();
        }
        // original is already canonical here, which the prefix checks inside collect depend on.
        Set<String> actual = new HashSet<>(); collect(original, original, actual, 0);
        if (!actual.equals(expected) || total != manifest.getLong("totalBytes")) throw new IOException("Original file inventory differs from manifest");
        return manifest;
    }

    /**
     * Collects the paths of all files under root, relative to it and joined with "/", using the
     * same 16-level depth limit as inventory. A child whose canonical path leaves root makes it
     * throw.
     */
    private static void collect(File root, File directory, Set<String> output, int depth) throws Exception {
        if (depth > 16) throw new IOException("Invalid original directory depth");
        File[] children = directory.listFiles(); if (children == null) throw new IOException("Unreadable original directory");
        for (File child : children) {
            if (!child.getCanonicalFile().getPath().startsWith(root.getPath() + File.separator)) throw new IOException("Original path escaped root");
            if (child.isDirectory()) collect(root, child, output, depth + 1);
            else output.add(root.toURI().relativize(child.toURI()).getPath());
            // The 10000-entry cap matches the file limit that inventory enforces.
            if (output.size() > 10000) throw new IOException("Original file inventory exceeds limit");
        }
    }

    @Override
    protected void handleOnDestroy() {
        // shutdown refuses new tasks but lets queued and running ones finish, including a download
        // in progress.
        worker.shutdown();
        super.handleOnDestroy();
    }
}
