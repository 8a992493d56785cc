/*
 * The stand-in phone: what Android does and Robolectric only records, done for real. Started
 * services are created once and get onStartCommand; stopped ones (stopService or stopSelf) are
 * destroyed. Runs on the main thread, between the main looper's tasks.
 */
package console;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Phone {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;
    private ShadowActivity.PermissionsRequest answered;

    /** Runs the main looper's due tasks and the services' starts and stops until none is left. */
    public void settle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = services();
        }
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
        activity.onRequestPermissionsResult(request.requestCode, permissions, results);
        settle();
    }

    /** The person answers the pending picker: a chosen Uri (RESULT_OK) or, with null, cancel. */
    public Intent answerPicker(Activity activity, Uri chosen) {
        ShadowActivity.IntentForResult started = null;
        for (long end = System.currentTimeMillis() + 5000; started == null && System.currentTimeMillis() < end; ) {
            pause();
            started = shadowOf(activity).getNextStartedActivityForResult();
            // Robolectric records each permission dialog as a started activity too.
            if (started != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                started = null;
            }
        }
        if (started == null) throw new IllegalStateException("No picker is open");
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

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
