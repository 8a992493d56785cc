/*
 * Stands in for the MicroQ data-acquisition device (its QServer) on one address of this machine
 * (the loopback address unless given). HTTP on port 8080 answers GET /system/settings/ (the
 * settings tree: its serial number, two analog inputs streaming at a divisor of the master
 * sampling rate, and a GPS receiver), GET /recording/state/ (RecordingState 0 while stopped) and
 * GET /dataStream/setup/ ({"TCPPort": 8085}). Given a recordings folder (a folder per recording,
 * with its theader.json and data files), it serves that folder read-only to anonymous FTP on port
 * 21, through Apache FtpServer.
 * Each client of the TCP stream on 8085 gets a QServer packet every 100 ms, paced in real time: a
 * 32-byte little-endian header with the byte-order marker, one level block of 16-bit samples
 * (integrity, raw factor) per input holding a sine at the input's rate, and a GPS text block with
 * a checksummed $GPRMC sentence. Timestamps are nanoseconds since 1970 and advance with the
 * samples.
 */
package microq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;

public final class MicroQ implements Closeable {
    /** An analog input: its ItemId, name, master-rate divisor, and the sine it measures. */
    private record Input(int id, String name, int divisor, double hertz, double volts) {
        int rate() { return MASTER_RATE / divisor; }
    }

    public static final int GPS_ID = 100;
    private static final int MASTER_RATE = 2000;
    private static final List<Input> INPUTS = List.of(new Input(1, "Mic A", 2, 50, 1.0), new Input(2, "Accel B", 4, 20, 0.5));
    private static final long PACKET_NS = 100_000_000L;
    private static final double FULL_SCALE = 10.0;

    private final HttpServer http;
    private final ServerSocket stream;
    private final FtpServer ftp;
    private final Set<Thread> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean running = true;
    private volatile boolean fix = true;
    private volatile boolean noise;
    private volatile int integrity;
    private volatile boolean recording;

    public MicroQ() throws IOException {
        this(InetAddress.getLoopbackAddress(), null);
    }

    /** Listens on address; serves recordings over FTP unless it is null. */
    public MicroQ(InetAddress address, File recordings) throws IOException {
        stream = new ServerSocket();
        stream.setReuseAddress(true);
        stream.bind(new InetSocketAddress(address, 8085));
        http = HttpServer.create(new InetSocketAddress(address, 8080), 0);
        http.createContext("/system/settings/", exchange -> answer(exchange, "/system/settings/", settings()));
        http.createContext("/recording/state/", exchange -> answer(exchange, "/recording/state/",
                "{\"Settings\": [{\"Name\": \"RecordingState\", \"Value\": " + (recording ? 1 : 0) + "}]}"));
        http.createContext("/dataStream/setup/", exchange -> answer(exchange, "/dataStream/setup/", "{\"TCPPort\": 8085}"));
        http.start();
        Thread acceptor = new Thread(this::accept, "MicroQ stream");
        acceptor.start();
        ftp = recordings == null ? null : ftp(address, recordings);
    }

    private static FtpServer ftp(InetAddress address, File recordings) throws IOException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(address.getHostAddress());
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress(address.getHostAddress());
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        // Anonymous, with no write permission: the folder is served read-only.
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(recordings.getAbsolutePath());
        anonymous.setAuthorities(List.of(new ConcurrentLoginPermission(10, 10)));
        try {
            users.save(anonymous);
            factory.setUserManager(users);
            FtpServer server = factory.createServer();
            server.start();
            return server;
        } catch (FtpException e) {
            throw new IOException(e);
        }
    }

    /** The device records (RecordingState 1) or is stopped (0). */
    public void recording(boolean value) { recording = value; }

    /** The GPS receiver has a fix (status A) or not (status V, no position). */
    public void gpsFix(boolean value) { fix = value; }

    /** Line noise: one bit of every GPS sentence changes after its checksum is computed. */
    public void lineNoise(boolean value) { noise = value; }

    /** The integrity word the inputs report from now on (0: good samples). */
    public void integrity(int value) { integrity = value; }

    /** Ends every stream at a packet boundary, then stops listening. */
    @Override public void close() throws IOException {
        running = false;
        if (ftp != null) ftp.stop();
        http.stop(0);
        stream.close();
        for (Thread client : clients) {
            client.interrupt();
            try {
                client.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void answer(HttpExchange exchange, String path, String json) throws IOException {
        boolean found = "GET".equals(exchange.getRequestMethod()) && path.equals(exchange.getRequestURI().getPath());
        byte[] body = (found ? json : "{}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String settings() {
        StringBuilder children = new StringBuilder();
        String state = "\"Data\": [{\"Name\": \"Streaming State\", \"Value\": 1, \"SupportedValues\": "
                + "[{\"Id\": 0, \"Name\": \"Off\"}, {\"Id\": 1, \"Name\": \"On\"}]}]";
        for (Input input : INPUTS) {
            StringBuilder divisors = new StringBuilder();
            for (int divisor = 1; divisor <= 8; divisor *= 2) {
                divisors.append(divisor == 1 ? "" : ", ").append(String.format(Locale.ROOT,
                        "{\"Id\": %d, \"Numeric\": %d, \"Description\": \"MSR Divide by %d\"}", divisor, divisor, divisor));
            }
            children.append(String.format(Locale.ROOT, "{\"ItemId\": %d, \"ItemName\": \"AI%d\", \"UserDefinedName\": \"%s\", "
                    + "\"ItemNameIdentifier\": 15, \"ItemTypeIdentifier\": 4, \"SettingsApplied\": true, %s, "
                    + "\"Settings\": [{\"Name\": \"Sample Rate\", \"Value\": %d, \"SupportedValues\": [%s]}]}, ",
                    input.id, input.id, input.name, state, input.divisor, divisors));
        }
        children.append(String.format(Locale.ROOT, "{\"ItemId\": %d, \"ItemName\": \"GPS\", \"ItemNameIdentifier\": 36, "
                + "\"ItemTypeIdentifier\": 4, \"SettingsApplied\": true, %s}", GPS_ID, state));
        return String.format(Locale.ROOT, "{\"ItemNameIdentifier\": 30100, \"ItemTypeIdentifier\": 0, \"SettingsApplied\": true, "
                + "\"Info\": [{\"Name\": \"SerialNumber\", \"Value\": \"MQ-000417\"}], "
                + "\"Settings\": [{\"Name\": \"Master Sampling Rate\", \"Numeric\": %d, \"SIUnit\": \"Hz\"}], "
                + "\"Children\": [%s]}", MASTER_RATE, children);
    }

    private void accept() {
        while (running) {
            try {
                Socket client = stream.accept();
                Thread sender = new Thread(() -> send(client), "MicroQ client");
                clients.add(sender);
                sender.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void send(Socket client) {
        long start = System.nanoTime();
        long epochNs = System.currentTimeMillis() * 1_000_000L;
        try (client; OutputStream output = client.getOutputStream()) {
            for (long packet = 0; running; packet++) {
                // A packet goes out once its samples have been taken.
                long wait = start + (packet + 1) * PACKET_NS - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                output.write(packet(packet, epochNs));
            }
        } catch (IOException | InterruptedException ended) {
            // The client left, or the device is closing.
        } finally {
            clients.remove(Thread.currentThread());
        }
    }

    private byte[] packet(long packet, long epochNs) {
        ByteBuffer payload = ByteBuffer.allocate(64 * 1024).order(ByteOrder.LITTLE_ENDIAN);
        for (Input input : INPUTS) {
            long first = packet * input.rate() * PACKET_NS / 1_000_000_000L;
            int count = (int) ((packet + 1) * input.rate() * PACKET_NS / 1_000_000_000L - first);
            float rawFactor = (float) (FULL_SCALE / Short.MAX_VALUE);
            payload.putInt(input.id).putInt(1).putInt(0).putInt(count * 2)
                    .putLong(epochNs + Math.round(first * 1e9 / input.rate()));
            payload.putInt(integrity).putInt(0).putFloat(0).putFloat(0).putFloat(0).putFloat(rawFactor);
            for (long n = first; n < first + count; n++) {
                double volts = input.volts * Math.sin(2 * Math.PI * input.hertz * n / input.rate());
                payload.putShort((short) Math.round(volts / rawFactor));
            }
        }
        long packetNs = epochNs + packet * PACKET_NS;
        byte[] text = rmc(packetNs, packet * PACKET_NS / 1e9).getBytes(StandardCharsets.US_ASCII);
        payload.putInt(GPS_ID).putInt(0).putInt(3).putInt(text.length).putLong(packetNs);
        payload.putInt(0).putInt(0).putInt(0).put(text);
        ByteBuffer packetBytes = ByteBuffer.allocate(32 + payload.position()).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets 8 and 16 carry nothing the readers use; 28 is the skip flag, 0 for a packet to read.
        packetBytes.putLong(packetNs).putDouble(0).putFloat(0).putInt(payload.position()).putInt(0xfffe).putInt(0);
        return packetBytes.put(payload.array(), 0, payload.position()).array();
    }

    /** The receiver's $GPRMC sentence: walking north from 48°07.038'N 11°31.000'E at 1.852 m/s. */
    private String rmc(long epochNs, double seconds) {
        Instant time = Instant.ofEpochSecond(0, epochNs);
        String clock = DateTimeFormatter.ofPattern("HHmmss.SS").withZone(ZoneOffset.UTC).format(time);
        String date = DateTimeFormatter.ofPattern("ddMMyy").withZone(ZoneOffset.UTC).format(time);
        String body = fix
                ? String.format(Locale.ROOT, "GPRMC,%s,A,48%06.3f,N,01131.000,E,3.6,0.0,%s,,,A", clock, 7.038 + seconds / 1000, date)
                : String.format(Locale.ROOT, "GPRMC,%s,V,,,,,,,%s,,,N", clock, date);
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        // One flipped bit in the first digit of the time.
        if (noise) body = body.substring(0, 6) + (char) (body.charAt(6) ^ 1) + body.substring(7);
        return String.format(Locale.ROOT, "$%s*%02X\r\n", body, checksum);
    }
}
