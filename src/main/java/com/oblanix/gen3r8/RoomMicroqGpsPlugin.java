/*
 * Records GPS fixes streamed by a MicroQ QServer into a RoomPositionTrack, driven from the web
 * layer through start, status and stop. start checks the host, takes the shared stream lease and
 * launches a worker thread that runs readTrack. The worker finds a Wi-Fi network, resolves the
 * host to a local IPv4 address, reads the settings and stream setup over HTTP on port 8080, then
 * opens a TCP socket and passes each checksummed GPS fix to the track. Every field shared by the
 * call thread and the worker is read and written under lock. end marks the run stopped and closes
 * whatever socket or HTTP request the worker is blocked on, and the worker's finally releases the
 * lease and clears job so start can run again.
 */
package com.oblanix.gen3r8;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "RoomMicroqGps")
public final class RoomMicroqGpsPlugin extends Plugin {
  /**
   * Port for both the settings and stream-setup requests; the GPS stream itself uses the TCPPort
   * that the setup request returns.
   */
  private static final int HTTP_PORT = 8080;
  /**
   * start acquires the lease under this name, and the worker's finally releases it under the same
   * name.
   */
  private static final String OWNER = "room-gps";
  private final Object lock = new Object();
  private RoomPositionTrack track;
  /**
   * job stays non-null until the worker's finally clears it. socket and request hold whatever the
   * worker is blocked on, so end can close them from another thread.
   */
  private Thread job;
  private Socket socket;
  private HttpURLConnection request;
  /**
   * opening runs from start until the stream socket connects, and snapshot reports it as active.
   * stopped is set by end and polled by the worker. error keeps the last failure text for
   * snapshot.
   */
  private boolean foreground;
  private boolean opening;
  private boolean stopped;
  private String error;

  @Override
  public void load() {
    track = new RoomPositionTrack(getContext(), "microq");
  }

  @PluginMethod
  public void start(PluginCall call) {
    String host = call.getString("host", "").trim();
    if (!host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?")) {
      call.reject("Enter a local MicroQ IPv4 address or hostname.");
      return;
    }
    synchronized (lock) {
      // job is cleared only in the worker's finally, so a second start is rejected until the
      // previous worker has fully exited.
      if (!foreground || job != null) {
        call.reject("Open the app and wait for the previous MicroQ GPS stream to close.");
        return;
      }
      if (!RoomStreamLease.acquire(OWNER)) {
        call.reject("Stop MicroQ Live View before opening its GPS stream.");
        return;
      }
      // These are reset before the thread starts, so the snapshot returned below already reports
      // "Checking" for this run.
      opening = true;
      stopped = false;
      error = null;
      job = new Thread(() -> readTrack(host), "ROOM MicroQ GPS");
      job.start();
      // Resolves before any network work is tried; later failures reach the caller only through
      // status.
      call.resolve(snapshot());
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    synchronized (lock) {
      call.resolve(snapshot());
    }
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // end takes the lock itself, so it is called before entering the lock here.
    end("MicroQ GPS track saved.");
    synchronized (lock) {
      call.resolve(snapshot());
    }
  }

  /**
   * Callers hold lock. The track's own snapshot is overridden while opening, unless stop has
   * already run; otherwise a stored error replaces the status.
   */
  private JSObject snapshot() {
    JSObject value = track.snapshot();
    if (opening && !stopped) {
      value.put("active", true);
      value.put("status", "Checking MicroQ GPS configuration.");
    } else if (error != null) {
      value.put("status", error);
    }
    return value;
  }

  private void end(String status) {
    Socket shutdown;
    HttpURLConnection canceled;
    // stopped is set first so every later check in the worker bails out. The socket and request
    // are copied here but closed after leaving the lock, and closing them makes a blocked connect
    // or read in the worker throw.
    synchronized (lock) {
      stopped = true;
      opening = false;
      if (track.active()) track.finish(status);
      shutdown = socket;
      canceled = request;
    }
    close(shutdown);
    if (canceled != null) canceled.disconnect();
  }

  @Override
  protected void handleOnResume() {
    synchronized (lock) {
      foreground = true;
    }
  }

  @Override
  protected void handleOnPause() {
    synchronized (lock) {
      foreground = false;
    }
    // foreground is cleared first, so start is rejected until the app resumes.
    end("MicroQ GPS stopped when the app left the foreground. Track saved.");
  }

  @Override
  protected void handleOnDestroy() {
    end("MicroQ GPS stopped. Track saved.");
  }

  /**
   * Returns the first network in getAllNetworks order that has Wi-Fi transport; the exception text
   * is the message the user sees.
   */
  private Network wifi() throws IOException {
    ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    for (Network candidate : manager.getAllNetworks()) {
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
      if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return candidate;
    }
    throw new IOException("Connect the phone to the MicroQ Wi-Fi first.");
  }

  /**
   * A null network means the loopback simulator, which ignores host. Otherwise the name is
   * resolved through that network, and only an IPv4 address in a private range (10/8, 172.16/12,
   * 192.168/16) or link-local (169.254/16) is accepted.
   */
  private static InetAddress localAddress(Network network, String host) throws IOException {
    if (network == null) return InetAddress.getByName("127.0.0.1");
    for (InetAddress candidate : network.getAllByName(host)) {
      if (candidate instanceof Inet4Address && (candidate.isSiteLocalAddress() || candidate.isLinkLocalAddress())) {
        return candidate;
      }
    }
    throw new IOException("MicroQ must resolve to a local IPv4 address.");
  }

  private JSONObject readJson(Network network, InetAddress address, String path, int byteLimit) throws Exception {
    // The URL uses the checked numeric address, not the hostname, so the request goes to the
    // address that passed localAddress; Network.openConnection routes it over Wi-Fi.
    HttpURLConnection connection = (HttpURLConnection) (network == null
        ? new URL("http", address.getHostAddress(), HTTP_PORT, path).openConnection(Proxy.NO_PROXY)
        : network.openConnection(new URL("http", address.getHostAddress(), HTTP_PORT, path), Proxy.NO_PROXY));
    try {
      // The request is registered only if stop has not run; once registered, end can disconnect it
      // to abort a blocked request.
      synchronized (lock) {
        if (stopped) throw new IOException("GPS start cancelled.");
        request = connection;
      }
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(5_000);
      // With redirects off, a 3xx reply fails the 200 check below.
      connection.setInstanceFollowRedirects(false);
      connection.setUseCaches(false);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Connection", "close");
      if (connection.getResponseCode() != 200) throw new IOException("QServer endpoint unavailable: " + path);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] chunk = new byte[8_192];
        for (int read; (read = input.read(chunk)) != -1; ) {
          // The check comes before the write: with a limit of 65,536 and 60,000 bytes already
          // buffered, an 8,192-byte chunk gives 68,192 and fails.
          if (bytes.size() + read > byteLimit) throw new IOException("QServer response exceeds limit.");
          bytes.write(chunk, 0, read);
        }
      }
      return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    } finally {
      connection.disconnect();
      synchronized (lock) {
        // request is cleared only if it still refers to this connection.
        if (request == connection) request = null;
      }
    }
  }

  private static Set<Integer> appliedGpsIds(JSONObject root) throws IOException {
    // The root must carry these exact identifiers and SettingsApplied true. The LinkedHashSet
    // keeps channel IDs in the order the tree walk finds them.
    if (root.optInt("ItemNameIdentifier") != 30_100 || root.optInt("ItemTypeIdentifier", -1) != 0
        || !root.optBoolean("SettingsApplied")) {
      throw new IOException("Connect to MicroQ with applied streaming settings.");
    }
    Set<Integer> ids = new LinkedHashSet<>();
    collectGps(root, ids, 0);
    if (ids.isEmpty()) throw new IOException("Enable MicroQ GPS streaming in QAcquire and apply the settings.");
    return ids;
  }

  /**
   * Recursive walk; root is depth 0, so at most 33 levels are visited. A node with SettingsApplied
   * false skips its whole subtree; a missing flag counts as true.
   */
  private static void collectGps(JSONObject node, Set<Integer> ids, int depth) throws IOException {
    if (depth > 32) throw new IOException("QServer settings tree is too deeply nested.");
    if (!node.optBoolean("SettingsApplied", true)) return;
    if (node.optInt("ItemTypeIdentifier") == 4 && node.optInt("ItemNameIdentifier") == 36) {
      JSONArray data = node.optJSONArray("Data");
      for (int i = 0; data != null && i < data.length(); i++) {
        JSONObject item = data.optJSONObject(i);
        // Only a "Streaming State" entry whose Value is 1 counts, and only its SupportedValues
        // entries with Id 1.
        if (item == null || !"Streaming State".equals(item.optString("Name")) || item.optInt("Value") != 1) continue;
        JSONArray values = item.optJSONArray("SupportedValues");
        for (int j = 0; values != null && j < values.length(); j++) {
          JSONObject value = values.optJSONObject(j);
          if (value != null && value.optInt("Id") == 1) {
            int id = node.optInt("ItemId", -1);
            // A missing ItemId becomes -1 and fails. A second match for the same ItemId, whether
            // in this node or another, also fails.
            if (id <= 0 || !ids.add(id)) throw new IOException("Invalid or duplicate GPS channel identity.");
          }
        }
      }
    }
    JSONArray children = node.optJSONArray("Children");
    for (int i = 0; children != null && i < children.length(); i++) {
      JSONObject child = children.optJSONObject(i);
      if (child != null) collectGps(child, ids, depth + 1);
    }
  }

  /**
   * Worker body. Each blocking step is followed by a stopped check, and any exception ends the run
   * through the catch below.
   */
  private void readTrack(String host) {
    Network network = null;
    Socket nextSocket = null;
    // A loopback host skips Wi-Fi binding and the QServer settings checks.
    boolean simulator = "127.0.0.1".equals(host);
    try {
      if (!simulator) network = wifi();
      InetAddress address = localAddress(network, host);
      Set<Integer> ids = simulator ? Collections.<Integer>emptySet()
          : appliedGpsIds(readJson(network, address, "/system/settings/", 2 * 1024 * 1024));
      // getInt throws if TCPPort is missing, and the catch below handles that like any other
      // failure.
      int port = simulator ? 8085
          : readJson(network, address, "/dataStream/setup/", 64 * 1024).getInt("TCPPort");
      if (port < 1024 || port > 65_535) throw new IOException("QServer returned an unsupported stream port.");
      // The socket is published before connect so end can close it mid-connect. The stopped check
      // avoids creating one after stop.
      synchronized (lock) {
        if (stopped) return;
        nextSocket = new Socket();
        socket = nextSocket;
      }
      // Binding before connect keeps the stream on the same Wi-Fi network as the HTTP requests.
      if (network != null) network.bindSocket(nextSocket);
      nextSocket.connect(new InetSocketAddress(address, port), 5_000);
      nextSocket.setSoTimeout(5_000);
      // Only after a successful connect does opening end and the track begin.
      synchronized (lock) {
        if (stopped) return;
        opening = false;
        track.begin("Waiting for a MicroQ GPS fix.");
      }
      try (InputStream input = nextSocket.getInputStream()) {
        // A one-element array so the callback can update it. Starting at connect time gives the
        // first fix 20 seconds as well.
        long[] lastFixAt = {SystemClock.elapsedRealtime()};
        while (true) {
          synchronized (lock) {
            if (stopped || !track.active()) break;
          }
          // A false return is treated as end of stream. The callback may run zero or more times
          // per call.
          if (!QServerLevels.nextGps(input, ids, (id, latitude, longitude, utcMillis, date, time) -> {
            synchronized (lock) {
              // The callback can fire after stop; such fixes are dropped.
              if (stopped || !track.active()) return;
              lastFixAt[0] = SystemClock.elapsedRealtime();
              JSObject point = RoomPositionTrack.point(latitude, longitude, utcMillis, null);
              point.put("channelId", Integer.toString(id));
              point.put("utcDateDdmmyy", date);
              point.put("utcTimeHhmmss", time);
              track.add(point);
            }
          })) throw new EOFException("QServer stream closed.");
          // Checked only between nextGps returns, and measured from the last accepted fix.
          if (SystemClock.elapsedRealtime() - lastFixAt[0] > 20_000) {
            throw new IOException("No checksummed GPS messages arrived in 20 seconds.");
          }
        }
      }
    } catch (Exception failure) {
      synchronized (lock) {
        // When stopped is set, the exception came from end closing the socket or request, so no
        // error is recorded.
        if (!stopped) {
          error = "MicroQ GPS unavailable: " + failure.getMessage();
          if (track.active()) track.finish(error);
        }
      }
    } finally {
      // Runs on every exit, including the early returns above, and leaves the plugin ready for
      // another start.
      close(nextSocket);
      synchronized (lock) {
        socket = null;
        opening = false;
        job = null;
        RoomStreamLease.release(OWNER);
      }
    }
  }

  private static void close(Socket value) {
    if (value != null) try { value.close(); } catch (IOException ignored) {}
  }
}
