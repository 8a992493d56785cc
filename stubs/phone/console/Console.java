/*
 * The program's start, standing in for the web page (which is not in the repository): runs
 * MainActivity under Robolectric on the stand-in phone and a Session over standard input. Each
 * line it prints on standard output is one JSON object; everything else goes to standard error.
 *
 *   --mic voice.wav          the built-in microphone's sound (mono, 16-bit PCM)
 *   --usb stereo.wav         a USB stereo input and its sound (stereo, 16-bit PCM)
 *   --usb-name "Name"        the USB input's product name (default "USB Audio")
 */
package console;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private static final List<String> OPTIONS = List.of("--mic", "--usb", "--usb-name");

    public static void main(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            if (!OPTIONS.contains(args[i]) || i + 1 == args.length) {
                System.err.println("Usage: Console [--mic voice.wav] [--usb stereo.wav [--usb-name \"Name\"]]");
                System.exit(2);
            }
            String value = args[i].equals("--usb-name") ? args[i + 1] : new File(args[i + 1]).getAbsolutePath();
            System.setProperty("console." + args[i].substring(2), value);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Standard output carries the lines only.
        System.setOut(System.err);
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        String mic = System.getProperty("console.mic");
        String usb = System.getProperty("console.usb");
        if (mic != null) Phone.microphone(new File(mic));
        if (usb != null) Phone.usbInput(new File(usb), System.getProperty("console.usb-name", "USB Audio"));
        Phone.headphones(true);
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        new Session(out::println).run(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    }
}
