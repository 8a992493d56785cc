package com.oblanix.gen3r8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** FtpReadOnly against Apache FtpServer on 127.0.0.1:21 (the port FtpReadOnly always uses; root may bind it). */
public class FtpReadOnlyTest {
    /**
     * The ftplet writes here on server threads, and the test thread reads it after the client
     * closes, hence the synchronized list.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set on the test thread before the client connects and read on server threads.
     */
    private volatile boolean refuseEpsv;
    private FtpServer server;
    private File home;
    private byte[] segment;

    @Before public void serve() throws Exception {
        // Becomes the anonymous user's home, so the client's "" listing shows REC1 and odd.
        home = Files.createTempDirectory("ftp").toFile();
        File seg = new File(home, "REC1/seg");
        seg.mkdirs();
        // The JSON text is 17 bytes long, the size the listings expect as theader.json:17.
        Files.writeString(new File(home, "REC1/theader.json").toPath(), "{\"Name\":\"Bridge\"}");
        segment = new byte[100_000];
        // A fixed seed gives the same 100000 bytes on each run; the download output is compared
        // against this array.
        new Random(1).nextBytes(segment);
        Files.write(new File(seg, "data0.bin").toPath(), segment);
        new File(home, "odd").mkdir();
        // A file name holding a backslash; listing odd is expected to be refused because of it.
        Files.writeString(new File(home, "odd/a\\b").toPath(), "x");

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        // Makes passive-mode replies point back at the loopback address the listener is bound to.
        data.setPassiveAddress("127.0.0.1");
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser anonymous = new BaseUser();
        anonymous.setName("anonymous");
        anonymous.setHomeDirectory(home.getAbsolutePath());
        // Allows up to 10 concurrent logins overall and 10 per IP for the anonymous user.
        anonymous.setAuthorities(List.of(new ConcurrentLoginPermission(10, 10)));
        users.save(anonymous);
        factory.setUserManager(users);
        factory.setFtplets(new HashMap<>(Map.of("watch", new DefaultFtplet() {
            @Override public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, IOException {
                commands.add(request.getCommand());
                // SKIP stops the server from handling EPSV itself, so the client sees only the 502
                // and must fall back.
                if (refuseEpsv && request.getCommand().equals("EPSV")) {
                    session.write(new DefaultFtpReply(502, "EPSV not implemented"));
                    return FtpletResult.SKIP;
                }
                return FtpletResult.DEFAULT;
            }
        })));
        server = factory.createServer();
        server.start();
    }

    @After public void stop() throws IOException {
        server.stop();
        try (var walk = Files.walk(home.toPath())) {
            // Reverse path order deletes each directory's contents before the directory itself.
            walk.sorted(Collections.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private static String names(List<FtpReadOnly.Entry> entries) {
        // Renders directories as name/ and files as name:size, then sorts and space-joins them,
        // e.g. "seg/ theader.json:17", so assertions do not depend on the server's listing order.
        return entries.stream().map(e -> e.name + (e.directory ? "/" : ":" + e.bytes)).sorted().collect(Collectors.joining(" "));
    }

    @Test public void logsInListsReadsAndDownloadsOverEpsv() throws Exception {
        try (FtpReadOnly ftp = new FtpReadOnly("127.0.0.1", FtpReadOnly::connectDefault)) {
            assertEquals("/", ftp.root);
            assertEquals("REC1/ odd/", names(ftp.list("")));
            assertEquals("seg/ theader.json:17", names(ftp.list("REC1")));
            assertEquals("data0.bin:100000", names(ftp.list("REC1/seg")));
            assertEquals("{\"Name\":\"Bridge\"}", new String(ftp.readSmall("REC1/theader.json", 1024), "UTF-8"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long[] progress = new long[1];
            // The callback receives byte counts as data arrives, and their sum must equal the
            // 100000-byte file.
            ftp.download("REC1/seg/data0.bin", out, segment.length, n -> progress[0] += n);
            assertArrayEquals(segment, out.toByteArray());
            assertEquals(segment.length, progress[0]);
            // A declared limit one byte below the real size must make the download fail with this
            // message.
            IOException tooBig = assertThrows(IOException.class, () -> ftp.download("REC1/seg/data0.bin", new ByteArrayOutputStream(), segment.length - 1, null));
            assertEquals("FTP transfer exceeds declared size/limit", tooBig.getMessage());
        }
        // With no refusal, the client uses EPSV only and never issues PASV.
        assertTrue(commands.contains("EPSV"));
        assertTrue(!commands.contains("PASV"));
    }

    @Test public void fallsBackToPasvOnceEpsvIsRefused() throws Exception {
        refuseEpsv = true;
        try (FtpReadOnly ftp = new FtpReadOnly("127.0.0.1", FtpReadOnly::connectDefault)) {
            assertEquals("seg/ theader.json:17", names(ftp.list("REC1")));
            assertEquals(17, ftp.readSmall("REC1/theader.json", 1024).length);
        }
        // One EPSV, then PASV for both the listing and the read. After the 502, the client keeps
        // using PASV for the rest of the session instead of retrying EPSV.
        assertEquals(1, Collections.frequency(commands, "EPSV"));
        assertEquals(2, Collections.frequency(commands, "PASV"));
    }

    @Test public void refusesUnsafeNames() throws Exception {
        try (FtpReadOnly ftp = new FtpReadOnly("127.0.0.1", FtpReadOnly::connectDefault)) {
            // A double slash, a .. segment and a trailing slash are each refused.
            for (String path : new String[] {"REC1//seg", "REC1/../odd", "REC1/"}) {
                assertEquals("Unsafe remote file name", assertThrows(IOException.class, () -> ftp.list(path)).getMessage());
            }
            assertEquals("Unsafe remote file name", assertThrows(IOException.class, () -> ftp.readSmall("REC1/..", 10)).getMessage());
            // The requested path is plain, so the refusal comes from the a\b entry in the server's
            // reply.
            assertEquals("Unsafe remote file name", assertThrows(IOException.class, () -> ftp.list("odd")).getMessage());
        }
        // No RETR reached the server, so the refused readSmall was rejected before any transfer
        // began.
        assertTrue(!commands.contains("RETR"));
    }
}
