/*
 * The console's session, standing in for the web page and the person holding the phone: starts
 * MainActivity, then reads lines. A line with pluginId, methodName and options is a plugin call,
 * sent as the page sends it; the other lines are the person's: {"wait":ms}, {"permission":"grant"}
 * or "deny", {"picker":"content://..."} or null (cancel), {"tap":"<action title>"}. Answers,
 * events, started activities and notifications are printed as JSON lines. The next line is read
 * once the last call has settled or waits for the person (a dialog or picker is open; after the
 * answer it is waited for again), or after ten seconds. The main looper runs while a call waits
 * and between lines. At the end of the input the activity is paused, stopped
 * and destroyed.
 */
package console;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.oblanix.gen3r8.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

public final class Session {
    /** How long the last call may hold up the next line while it has not settled and asks nobody. */
    private static final long CALL_MS = 10_000;
    private static final String END = new String("end of input");

    private final Consumer<JSObject> printer;
    private final ActivityController<MainActivity> controller;
    private final Phone phone;
    private final Page page;
    private String lastCall;

    public Session(Consumer<String> output) {
        printer = line -> output.accept(line.toString());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        phone = new Phone(printer);
        page = new Page(controller.get().getBridge(), phone, printer);
    }

    /** Runs every line of input, then pauses, stops and destroys the activity. */
    public void run(Reader input) {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(input)) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                print(new JSObject().put("error", "Input ended: " + e.getMessage()));
            }
            lines.add(END);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = next(lines)) != END; ) {
            if (!line.isBlank()) run(line);
        }
        controller.pause().stop().destroy();
        phone.settle();
    }

    private String next(LinkedBlockingQueue<String> lines) {
        String line;
        while ((line = lines.poll()) == null) phone.pause();
        return line;
    }

    private void run(String line) {
        MainActivity activity = controller.get();
        try {
            JSObject command = new JSObject(line);
            if (command.has("pluginId")) {
                JSONObject options = command.optJSONObject("options");
                lastCall = page.send(command.getString("pluginId"), command.getString("methodName"),
                        options == null ? null : new JSObject(options.toString()));
                await(activity);
            } else if (command.has("wait")) {
                for (long end = System.currentTimeMillis() + command.getLong("wait"); System.currentTimeMillis() < end; ) {
                    phone.pause();
                }
            } else if (command.has("permission")) {
                String answer = command.getString("permission");
                if (!"grant".equals(answer) && !"deny".equals(answer)) throw new IllegalArgumentException("permission is grant or deny");
                phone.answerPermissions(activity, "grant".equals(answer));
                await(activity);
            } else if (command.has("picker")) {
                phone.answerPicker(activity, command.isNull("picker") ? null : Uri.parse(command.getString("picker")));
                await(activity);
            } else if (command.has("tap")) {
                phone.tap(command.getString("tap"));
            } else {
                throw new IllegalArgumentException("Unknown line");
            }
        } catch (JSONException | RuntimeException | android.app.PendingIntent.CanceledException e) {
            print(new JSObject().put("error", String.valueOf(e.getMessage())).put("line", line));
        }
    }

    /** Runs the phone until the last call settles or asks the person, for CALL_MS at most. */
    private void await(MainActivity activity) {
        long end = System.currentTimeMillis() + CALL_MS;
        while (lastCall != null && page.await(lastCall, 0) == null && !phone.asking(activity)
                && System.currentTimeMillis() < end) {
            phone.pause();
        }
    }

    private void print(JSObject line) {
        synchronized (printer) {
            printer.accept(line);
        }
    }
}
