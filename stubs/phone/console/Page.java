/*
 * Stands in for the web page: sends plugin calls to the bridge as the page's JavaScript would,
 * and keeps what comes back (resolve, reject, events). While a call waits to settle, the main
 * looper and the stand-in phone run, so posted work goes on.
 */
package console;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class Page implements Bridge.Listener {
    /** What a call settled with: data when resolved, message when rejected. */
    public record Answer(String callbackId, boolean resolved, JSObject data, String message) {}

    /** One notifyListeners event. */
    public record Event(String pluginId, String eventName, JSObject data) {}

    private final Bridge bridge;
    private final Phone phone;
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Consumer<JSObject> printer;
    private int nextCallback = 1;

    public Page(Bridge bridge, Phone phone, Consumer<JSObject> printer) {
        this.bridge = bridge;
        this.phone = phone;
        this.printer = printer;
        bridge.setListener(this);
    }

    /** Sends a call; returns its callback id. */
    public synchronized String send(String pluginId, String methodName, JSObject options) {
        String callbackId = Integer.toString(nextCallback++);
        bridge.call(pluginId, methodName, callbackId, options == null ? new JSObject() : options);
        return callbackId;
    }

    /** Runs the main looper and the phone until the call settles, or null after timeoutMs. */
    public Answer await(String callbackId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        phone.settle();
        while (!answers.containsKey(callbackId) && System.currentTimeMillis() < end) phone.pause();
        return answers.get(callbackId);
    }

    /** Sends a call and waits for it (10 s at most). */
    public Answer call(String pluginId, String methodName, JSObject options) {
        return await(send(pluginId, methodName, options), 10_000);
    }

    /** The events received so far, oldest first. */
    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    @Override public void resolve(PluginCall call, JSObject data) {
        settle(new Answer(call.getCallbackId(), true, data, null), call, "resolve", data);
    }

    @Override public void reject(PluginCall call, String message, Exception error) {
        settle(new Answer(call.getCallbackId(), false, null, message), call, "reject", null);
    }

    private void settle(Answer answer, PluginCall call, String kind, JSObject data) {
        // A call settles once; later answers of the same call are ignored, as the page does.
        if (answers.putIfAbsent(answer.callbackId(), answer) != null) return;
        JSObject line = new JSObject().put("callbackId", call.getCallbackId())
                .put("pluginId", call.getPluginId()).put("methodName", call.getMethodName()).put(kind, true);
        if (data != null) line.put("data", data);
        if (answer.message() != null) line.put("message", answer.message());
        print(line);
    }

    @Override public void event(String pluginId, String eventName, JSObject data) {
        synchronized (this) {
            events.add(new Event(pluginId, eventName, data));
        }
        print(new JSObject().put("pluginId", pluginId).put("event", eventName).put("data", data));
    }

    private void print(JSObject line) {
        if (printer != null) {
            synchronized (printer) {
                printer.accept(line);
            }
        }
    }
}
