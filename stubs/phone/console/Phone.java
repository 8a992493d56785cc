/*
 * The stand-in phone: what Android does and Robolectric only records, done for real. Started
 * services are created once and get onStartCommand; stopped ones (stopService or stopSelf) are
 * destroyed. Given a printer, it prints the activities the app starts and the notifications it
 * posts, since no other app or shade is there to show them. Runs on the main thread, between the
 * main looper's tasks. Its audio devices (a
 * built-in microphone, a USB stereo input, wired headphones and the speaker) are installed through
 * Robolectric's AudioManager shadow; PhoneAudioRecord and PhoneAudioTrack route and play them.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public final class Phone {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private ShadowActivity.PermissionsRequest answered;
    private final Consumer<JSObject> printer;
    private Map<String, JSObject> shown = new LinkedHashMap<>();

    public Phone() {
        this(null);
    }

    /** A phone that prints, as lines, the activities started and the notifications posted. */
    public Phone(Consumer<JSObject> printer) {
        this.printer = printer;
    }

    /** Runs the main looper's due tasks and the services' starts and stops until none is left. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = services();
        }
        if (printer != null) show();
    }

    /** True while a permission dialog or a picker waits for the person. */
    public boolean asking(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != answered) return true;
        for (ShadowActivity.IntentForResult started; (started = shadow.peekNextStartedActivityForResult()) != null;
                shadow.getNextStartedActivityForResult()) {
            if (picker(started)) return true;
        }
        return false;
    }

    /** Robolectric records every started activity and each permission dialog as started for a result too. */
    private static boolean picker(ShadowActivity.IntentForResult started) {
        return started.requestCode >= 0 && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction());
    }

    /** The person taps the action so titled on a posted notification: its PendingIntent is sent. */
    public void tap(String title) throws PendingIntent.CanceledException {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification.Action[] actions = posted.getNotification().actions;
            for (Notification.Action action : actions == null ? new Notification.Action[0] : actions) {
                if (String.valueOf(action.title).equals(title)) {
                    action.actionIntent.send();
                    settle();
                    return;
                }
            }
        }
        throw new IllegalStateException("No notification has an action \"" + title + "\"");
    }

    /** The person answers the pending permission dialog: every permission asked is granted or denied. */
    public void answerPermissions(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; pause()) {
            request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && request != answered) break;
        }
        if (request == null || request == answered) throw new IllegalStateException("No permission dialog is open");
        answered = request;
        String[] permissions = request.requestedPermissions;
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(application).grantPermissions(permissions);
        else shadowOf(application).denyPermissions(permissions);
        // As Android's own answer does, the activity may ask again once this one is answered.
        ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        settle();
    }

    /** The person answers the pending picker: a chosen Uri (RESULT_OK) or, with null, cancel. */
    public Intent answerPicker(Activity activity, Uri chosen) {
        ShadowActivity.IntentForResult started = null;
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; ) {
            pause();
            started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null && !picker(started)) started = null;
        }
        if (started == null) throw new IllegalStateException("No picker is open");
        if (chosen != null && Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction())
                && DocumentsContract.isTreeUri(chosen)) {
            // A folder was chosen: the picker makes the new document in it, named by the app.
            try {
                chosen = DocumentsContract.createDocument(application.getContentResolver(),
                        DocumentsContract.buildDocumentUriUsingTree(chosen, DocumentsContract.getTreeDocumentId(chosen)),
                        started.intent.getType(), started.intent.getStringExtra(Intent.EXTRA_TITLE));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(activity).receiveResult(started.intent,
                chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                chosen == null ? null : new Intent().setData(chosen).addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        settle();
        return started.intent;
    }

    /** Lets other threads work for a moment, then settles what they posted. */
    public void pause() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        settle();
    }

    /** The service of that class, while it runs. */
    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    private boolean services() {
        boolean changed = false;
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; changed = true) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = shadowOf(application).getNextStoppedService()) != null; changed = true) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (var entry : Map.copyOf(services).entrySet()) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                services.remove(entry.getKey()).destroy();
                changed = true;
            }
        }
        return changed;
    }

    private NotificationManager notifications() {
        return application.getSystemService(NotificationManager.class);
    }

    /** Prints each activity started, and each notification posted, changed or removed. */
    private void show() {
        for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
            print(new JSObject().put("activity", describe(intent)));
        }
        Map<String, JSObject> now = new LinkedHashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification notification = posted.getNotification();
            JSArray actions = new JSArray();
            if (notification.actions != null) for (Notification.Action action : notification.actions) actions.put(String.valueOf(action.title));
            JSObject line = new JSObject().put("id", posted.getId()).put("tag", posted.getTag())
                    .put("title", notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .put("text", notification.extras.getCharSequence(Notification.EXTRA_TEXT)).put("actions", actions);
            now.put(posted.getTag() + ":" + posted.getId(), line);
            JSObject before = shown.get(posted.getTag() + ":" + posted.getId());
            if (before == null || !before.toString().equals(line.toString())) print(new JSObject().put("notification", line));
        }
        for (Map.Entry<String, JSObject> gone : shown.entrySet()) {
            if (!now.containsKey(gone.getKey())) {
                print(new JSObject().put("notification", new JSObject().put("id", gone.getValue().opt("id"))
                        .put("tag", gone.getValue().opt("tag")).put("removed", true)));
            }
        }
        shown = now;
    }

    /** An intent as a line shows it: action, data, type and extras (intents among them described too). */
    private static JSObject describe(Intent intent) {
        JSObject extras = new JSObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof Intent) extras.put(key, describe((Intent) value));
                else if (value instanceof Object[]) extras.put(key, texts(Arrays.asList((Object[]) value)));
                else if (value instanceof Iterable) extras.put(key, texts((Iterable<?>) value));
                else extras.put(key, String.valueOf(value));
            }
        }
        return new JSObject().put("action", intent.getAction()).put("data", intent.getDataString())
                .put("type", intent.getType()).put("extras", extras);
    }

    private static JSArray texts(Iterable<?> values) {
        JSArray texts = new JSArray();
        for (Object value : values) texts.put(String.valueOf(value));
        return texts;
    }

    private void print(JSObject line) {
        synchronized (printer) {
            printer.accept(line);
        }
    }

    /** The built-in microphone hears the mono 16-bit WAV file (in a loop). */
    public static void microphone(File wav) throws IOException {
        PhoneAudioRecord.Sound sound = PhoneAudioRecord.Sound.load(wav, 1);
        disconnect(AudioDeviceInfo.TYPE_BUILTIN_MIC);
        PhoneAudioRecord.hear(connect(AudioDeviceInfo.TYPE_BUILTIN_MIC, null, true), sound);
    }

    /** A USB stereo input named productName hears the stereo 16-bit WAV file; a null file unplugs it. */
    public static void usbInput(File wav, String productName) throws IOException {
        PhoneAudioRecord.Sound sound = wav == null ? null : PhoneAudioRecord.Sound.load(wav, 2);
        disconnect(AudioDeviceInfo.TYPE_USB_DEVICE);
        if (sound != null) PhoneAudioRecord.hear(connect(AudioDeviceInfo.TYPE_USB_DEVICE, productName, true), sound);
    }

    /** Wired headphones are plugged in (true) or pulled out; the speaker is always there. */
    public static void headphones(boolean plugged) {
        if (audio().getDevices(AudioManager.GET_DEVICES_OUTPUTS).length == 0) {
            connect(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, null, false);
        }
        disconnect(AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        if (plugged) connect(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, null, true);
    }

    static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /** The device a stream is routed to: the preferred one while connected, else first, else fallback. */
    static AudioDeviceInfo route(AudioDeviceInfo preferred, int flags, int first, int fallback) {
        AudioDeviceInfo route = null;
        for (AudioDeviceInfo device : audio().getDevices(flags)) {
            if (preferred != null && device.getId() == preferred.getId()) return device;
            if (device.getType() == first || (route == null && device.getType() == fallback)) route = device;
        }
        return route;
    }

    /** Adds a device with the next free id, as Android does when one is plugged in (then the app is told). */
    private static AudioDeviceInfo connect(int type, String productName, boolean plugged) {
        boolean input = type == AudioDeviceInfo.TYPE_BUILTIN_MIC || type == AudioDeviceInfo.TYPE_USB_DEVICE;
        int id = 1;
        for (AudioDeviceInfo device : audio().getDevices(AudioManager.GET_DEVICES_ALL)) id = Math.max(id, device.getId() + 1);
        AudioDevicePort port = AudioDevicePort.createForTesting(input
                ? AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type)
                : AudioDeviceInfo.convertDeviceTypeToInternalDevice(type), productName, "");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        AudioDeviceInfo device = new AudioDeviceInfo(port);
        ShadowAudioManager shadow = shadowOf(audio());
        if (input) shadow.addInputDevice(device, plugged);
        else shadow.addOutputDevice(device, plugged);
        return device;
    }

    private static void disconnect(int type) {
        ShadowAudioManager shadow = shadowOf(audio());
        for (AudioDeviceInfo device : audio().getDevices(AudioManager.GET_DEVICES_ALL)) {
            if (device.getType() != type) continue;
            if (device.isSource()) shadow.removeInputDevice(device, true);
            else shadow.removeOutputDevice(device, true);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
