/*
 * Connects the web layer to the shared recorder engine that RecorderService provides, covering
 * recording start and stop, input checks, headphone monitoring, camera WAV import and saving a
 * take through a document picker. Slow work is sent to the bridge executor, and results come back
 * through PluginCall resolve or reject. The counter inputCheckRequests acts as a generation token:
 * any action that should cancel an input check bumps it, and a stale check then fails its id
 * comparison. A start call whose microphone grant arrives while the plugin is paused is held in
 * permissionStart, and the lifecycle hooks begin it or reject it. The foreground flag, the engine
 * listener and the keep-screen-on flag are all switched by the pause, resume and destroy hooks.
 */
package com.oblanix.gen3r8;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "PhoneRecorder",
    permissions = {
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
        @Permission(
            alias = "notifications",
            strings = Manifest.permission.POST_NOTIFICATIONS
        )
    }
)
public class PhoneRecorderPlugin extends Plugin {
    // Assigned in load(), and every plugin method dereferences it, so each one relies on load()
    // having run first.
    private RecorderEngine engine;
    // A start call whose microphone grant arrived while the plugin was paused. handleOnResume
    // begins it, handleOnStop and handleOnDestroy reject it, and a 3000 ms timer rejects it if
    // nothing else has taken it.
    private PluginCall permissionStart;
    // Set by save() and cleared in saveCreated. While it is set, start, importWav and a second
    // save are all refused as busy.
    private PluginCall savePending;
    // Stays null if the audio service is unavailable, and headphoneOutput then reports no devices.
    private AudioManager monitorAudioManager;
    private final MonitorRequests monitorRequests =
        new MonitorRequests();
    // Registered on the main looper in load() and unregistered in handleOnDestroy.
    private final AudioDeviceCallback headphoneCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] added) {
            notifyListeners("headphoneOutputChanged", headphoneOutput());
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
            // Only the first removed device that counts as headphones is handled, and the return
            // sends a single event even when several removed devices match. Before notifying with
            // removed=true, it cancels monitor requests and stops the input check's monitor.
            for (AudioDeviceInfo device : removed) {
                if (headphoneDevice(device)) {
                    monitorRequests.cancel(engine::stopMonitoring);
                    inputCheck.stopMonitor();
                    JSObject data = headphoneOutput();
                    data.put("removed", true);
                    notifyListeners("headphoneOutputChanged", data);
                    return;
                }
            }
        }
    };
    // Generation counter. startInputCheck, stopInputCheck, begin, handleOnPause and
    // handleOnDestroy each increment it, and a check keeps running only while its stored id equals
    // the current value.
    private final AtomicLong inputCheckRequests = new AtomicLong();
    private final InputCheckPreview inputCheck = new InputCheckPreview();

    // Volatile because the input check's keep-running predicate reads it from the bridge executor
    // thread.
    private volatile boolean foreground = true;
    // Holds the keepScreenAwake option from the last start, so handleOnResume and
    // setCaptureScreenAwake can restore the flag while the engine runs.
    private boolean keepAwake = false;
    private boolean cameraAwake = false;
    // Forwards every engine event to JS unchanged, and a "stopped" event also clears
    // keep-screen-on. It is added in load and handleOnResume and removed in handleOnPause and
    // handleOnDestroy, so events are not forwarded while the plugin is paused.
    private final RecorderEngine.Listener events = (name, data) -> {
        notifyListeners(name, data);
        if ("stopped".equals(name)) {
            screenAwake(false);
        }
    };

    private static boolean headphoneDevice(AudioDeviceInfo device) {
        return RecordingMonitor.headphones(device);
    }

    // Builds {connected, devices:[{id, name}]} from the current output devices that
    // RecordingMonitor.headphones accepts. For example, one wired headset gives connected true
    // with a single entry, and connected is false when the list is empty.
    private JSObject headphoneOutput() {
        JSObject result = new JSObject();
        JSArray devices = new JSArray();
        AudioManager audio = monitorAudioManager;
        if (audio != null) {
            for (AudioDeviceInfo device : audio.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS
            )) {
                if (headphoneDevice(device)) {
                    JSObject item = new JSObject();
                    item.put("id", device.getId());
                    item.put("name", device.getProductName().toString());
                    devices.put(item);
                }
            }
        }
        result.put("connected", devices.length() > 0);
        result.put("devices", devices);
        return result;
    }

    @PluginMethod
    public void setRecordingMonitor(PluginCall call) {
        // When "enabled" is false or missing, pending monitor requests are cancelled and
        // monitoring stops on the calling thread, then the call resolves with the engine snapshot.
        if (!call.getBoolean("enabled", false)) {
            monitorRequests.cancel(engine::stopMonitoring);
            call.resolve(engine.snapshot());
            return;
        }
        final long request;
        try {
            // The request id is taken before scheduling. If enableRequest throws, the call is
            // rejected and nothing is queued.
            request = monitorRequests.enableRequest();
        } catch (Exception exception) {
            call.reject(exception.getMessage());
            return;
        }
        getBridge().execute(() -> {
            try {
                // apply receives the request id together with the action that enables monitoring.
                // A false result rejects the call as cancelled instead of resolving it.
                if (monitorRequests.apply(
                    request,
                    () -> engine.setMonitoring(true)
                )) {
                    call.resolve(engine.snapshot());
                } else {
                    call.reject("Headphone monitor request cancelled");
                }
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void listRecordingParts(PluginCall call) {
        // The part list is built on the bridge executor, not on the calling thread.
        getBridge().execute(
            () -> call.resolve(RecordingParts.list(getContext()))
        );
    }

    @PluginMethod
    public void deleteRecordingPart(PluginCall call) {
        getBridge().execute(() -> {
            try {
                // A missing id is passed as an empty string, and any exception from delete rejects
                // the call.
                RecordingParts.delete(
                    getContext(),
                    call.getString("id", "")
                );
                call.resolve();
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void headphoneStatus(PluginCall call) {
        call.resolve(headphoneOutput());
    }

    @PluginMethod
    public void startInputCheck(PluginCall call) {
        // The increment comes first, so this call becomes the newest generation even if it is
        // rejected below. The id is stored in the call data as a string, which carries it through
        // the permission round trip to beginInputCheck.
        long request = inputCheckRequests.incrementAndGet();
        call.getData().put("_inputCheckRequest", Long.toString(request));
        if (engine.running.get() || engine.starting.get()) {
            call.reject("Stop recording before checking inputs");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The call is saved by the permission request and continues in inputCheckGranted.
            requestPermissionForAlias("microphone", call, "inputCheckGranted");
            return;
        }
        beginInputCheck(call);
    }

    @PermissionCallback
    private void inputCheckGranted(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microphone permission denied");
            return;
        }
        beginInputCheck(call);
    }

    private void beginInputCheck(PluginCall call) {
        String requestId = call.getString("_inputCheckRequest", "");
        // Rejects a check that was superseded during the permission dialog. For example, with id
        // "5" stored, a stopInputCheck moves the counter to 6, and "5" no longer equals "6".
        if (!requestId.equals(Long.toString(inputCheckRequests.get()))) {
            call.reject("Input check cancelled");
            return;
        }
        if (!foreground) {
            call.reject("Return to REC0R to check input");
            return;
        }
        getBridge().execute(() -> {
            try {
                String selected = call.getString("inputSource", "auto");
                // Because ProRecorderAccess.enabled() returns false, any PCB source is rejected at
                // this point.
                if (PcbCapture.selected(selected) && !ProRecorderAccess.enabled()) {
                    throw new IOException(
                        "PCB recording requires Recorder Pro."
                    );
                }
                // The device resolved for the selected PCB source must still have the product name
                // the UI sent as pcbEndpointLabel. Otherwise the endpoint is treated as changed.
                if (PcbCapture.selected(selected) && !RecorderInputs.select(
                    getContext(),
                    selected
                ).getProductName().toString().equals(
                    call.getString("pcbEndpointLabel", "")
                )) {
                    throw new IOException(
                        "PCB endpoint changed. Select it again."
                    );
                }
                // The predicate becomes false as soon as the plugin leaves the foreground or a
                // newer generation starts. Wrapping the call in CallResult means it is settled at
                // most once.
                inputCheck.start(
                    getContext(),
                    selected,
                    call.getString("token", ""),
                    () -> foreground && requestId.equals(
                        Long.toString(inputCheckRequests.get())
                    ),
                    data -> notifyListeners("inputCheck", data),
                    new CallResult(call)
                );
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void setInputCheckMonitor(PluginCall call) {
        getBridge().execute(() -> {
            try {
                inputCheck.setMonitoring(
                    getContext(),
                    call.getBoolean("enabled", false)
                );
                call.resolve();
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void stopInputCheck(PluginCall call) {
        // The counter is bumped before stop is queued, so a start that is already in flight fails
        // its predicate even if it runs on the executor after this call.
        inputCheckRequests.incrementAndGet();
        getBridge().execute(() -> {
            inputCheck.stop();
            call.resolve();
        });
    }

    @Override
    public void load() {
        engine = RecorderService.engine(getContext());
        engine.addListener(events);
        // Runs CaptureHealth.inspect on the existing take file, using the engine's rate and
        // channels, but only when the engine is not recording.
        if (!engine.running.get()) {
            getBridge().execute(() -> CaptureHealth.inspect(
                engine.take,
                engine.rate,
                engine.channels
            ));
        }
        monitorAudioManager = (AudioManager)
            getContext().getSystemService(Context.AUDIO_SERVICE);
        if (monitorAudioManager != null) {
            // Device callbacks are delivered through a main-looper handler, so headphone events
            // arrive on the main thread.
            monitorAudioManager.registerAudioDeviceCallback(
                headphoneCallback,
                new Handler(Looper.getMainLooper())
            );
        }
    }

    @PluginMethod
    public void inputSources(PluginCall call) {
        JSObject result = new JSObject();
        result.put("sources", RecorderInputs.list(getContext()));
        result.put("selected", engine.inputSelection);
        call.resolve(result);
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(engine.captureSnapshot());
    }

    @PluginMethod
    public void start(PluginCall call) {
        // Busy means a save picker is open or the engine is running or starting.
        if (savePending != null || engine.running.get() || engine.starting.get()) {
            call.reject("Recorder is busy");
            return;
        }
        if (!foreground) {
            call.reject("Return to REC0R and press Record");
            return;
        }
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphoneGranted");
            return;
        }
        beginAfterPermission(call);
    }

    @PermissionCallback
    private void microphoneGranted(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microphone permission denied");
            return;
        }
        beginAfterPermission(call);
    }

    private void beginAfterPermission(PluginCall call) {
        // If the grant arrives while paused but the activity is at least STARTED, the call is
        // parked for handleOnResume. The timer rejects it only if permissionStart still holds this
        // exact call, meaning resume, stop or a newer call has not already taken it.
        if (foreground) {
            begin(call);
            return;
        }
        var activity = getActivity();
        if (activity == null ||
            !activity.getLifecycle().getCurrentState().isAtLeast(
                Lifecycle.State.STARTED
            )) {
            call.reject("Recording cancelled; return to REC0R and press Record");
            return;
        }
        permissionStart = call;
        getBridge().getWebView().postDelayed(() -> {
            if (permissionStart == call) {
                permissionStart = null;
                call.reject(
                    "Recording cancelled; return to REC0R and press Record"
                );
            }
        }, 3000);
    }

    @PluginMethod
    public void requestRecordingControls(PluginCall call) {
        // Prompts only on API 33 and above, and only while the permission is still PROMPT. Every
        // other case resolves with settingsRequired true.
        if (Build.VERSION.SDK_INT >= 33 &&
            getPermissionState("notifications") == PermissionState.PROMPT) {
            requestPermissionForAlias(
                "notifications",
                call,
                "controlsGranted"
            );
            return;
        }
        JSObject result = new JSObject();
        result.put("settingsRequired", true);
        call.resolve(result);
    }

    @PermissionCallback
    private void controlsGranted(PluginCall call) {
        // After the prompt, enabled reports whether notifications were granted, and
        // settingsRequired is false.
        JSObject result = new JSObject();
        result.put(
            "enabled",
            getPermissionState("notifications") == PermissionState.GRANTED
        );
        result.put("settingsRequired", false);
        call.resolve(result);
    }

    private void begin(PluginCall call) {
        // Starting a recording invalidates and stops any input check first, which matches
        // startInputCheck's refusal while recording is active.
        inputCheckRequests.incrementAndGet();
        inputCheck.stop();
        // Checked again because begin can also run from handleOnResume after the permission round
        // trip.
        if (!foreground) {
            call.reject("Recording cancelled; return to REC0R and press Record");
            return;
        }
        String source = call.getString("inputSource", "auto");
        String pcbModel = null;
        JSONArray pcbChannels = null;
        // For PCB sources this repeats the pro gate and endpoint-name check from beginInputCheck,
        // then reads the model and channel layout from the call.
        if (PcbCapture.selected(source)) {
            if (!ProRecorderAccess.enabled()) {
                call.reject("PCB recording requires Recorder Pro.");
                return;
            }
            try {
                AudioDeviceInfo device = RecorderInputs.select(
                    getContext(),
                    source
                );
                if (!device.getProductName().toString().equals(
                    call.getString("pcbEndpointLabel", "")
                )) {
                    throw new IOException(
                        "PCB endpoint changed. Select it again."
                    );
                }
                pcbModel = PcbCapture.model(call.getString("pcbModel", ""));
                pcbChannels = PcbCapture.channels(call.getArray("pcbChannels"));
            } catch (Exception exception) {
                call.reject(exception.getMessage());
                return;
            }
        }
        keepAwake = call.getBoolean("keepScreenAwake", false);
        screenAwake(keepAwake);
        // Defaults are sampleRate 48000, continueScreenOff true and an empty pcbPhoto. The
        // completion's reject clears the keep-screen-on flag set just above before rejecting.
        RecorderService.launch(
            getContext(),
            source,
            pcbModel,
            call.getString("pcbPhoto", ""),
            pcbChannels,
            call.getInt("sampleRate", 48000),
            call.getBoolean("continueScreenOff", true),
            new RecorderEngine.Completion() {
                private final CallResult result = new CallResult(call);

                @Override
                public void resolve(JSObject value) {
                    result.resolve(value);
                }

                @Override
                public void reject(String message) {
                    screenAwake(false);
                    result.reject(message);
                }
            }
        );
    }

    // Window flags are changed on the UI thread, and the method does nothing when there is no
    // activity.
    private void screenAwake(boolean enabled) {
        Activity activity = getActivity();
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (enabled) {
                activity.getWindow().addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            } else {
                activity.getWindow().clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
            }
        });
    }

    @PluginMethod
    public void setCaptureScreenAwake(PluginCall call) {
        cameraAwake = call.getBoolean("enabled", false);
        // The flag stays on if the camera asks for it, or if keepAwake is set and recording is
        // running. For example, enabled false with keepAwake true while recording still keeps the
        // screen on.
        screenAwake(cameraAwake || (keepAwake && engine.running.get()));
        call.resolve();
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // API 26 and above opens the app's notification settings. Earlier versions open the app
        // details page.
        Intent intent = Build.VERSION.SDK_INT >= 26
            ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(
                    Settings.EXTRA_APP_PACKAGE,
                    getContext().getPackageName()
                )
            : new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
        getActivity().startActivity(intent);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // The origin, defaulting to "explicit-stop", is stored on the engine and logged before the
        // service is halted.
        engine.lastStopOrigin = call.getString("origin", "explicit-stop");
        Log.i("MEQRecorder", "Stop requested: " + engine.lastStopOrigin);
        RecorderService.halt(getContext());
        getBridge().execute(() -> {
            // Waits on the executor for the engine to stop. If it has not stopped, the call is
            // rejected and the screen flag is left unchanged.
            if (!engine.awaitStopped()) {
                call.reject("Recorder is still closing its file");
                return;
            }
            screenAwake(false);
            call.resolve(engine.snapshot());
        });
    }

    @PluginMethod
    public void importWav(PluginCall call) {
        // reserve must succeed, and every path after it reaches finishReservation, either through
        // the size-limit branch or the finally block.
        if (savePending != null || !engine.reserve()) {
            call.reject("Recorder is busy");
            return;
        }
        String encoded = call.getString("data", "");
        // The base64 payload is removed from the call's data once it has been copied to a local
        // variable.
        call.getData().remove("data");
        // 45,000,000 base64 characters decode to at most about 33,750,000 bytes, at 3 bytes per 4
        // characters.
        if (encoded.length() > 45_000_000) {
            engine.finishReservation();
            call.reject("Camera audio exceeds import limit");
            return;
        }
        getBridge().execute(() -> {
            File temp = new File(
                getContext().getNoBackupFilesDir(),
                "recor-import.wav"
            );
            try {
                byte[] wav = android.util.Base64.decode(
                    encoded,
                    android.util.Base64.DEFAULT
                );
                // PcmWav.inspect supplies the sample rate stored below. Any exception from
                // decoding or inspection rejects the call before anything is written.
                int rate = PcmWav.inspect(wav);
                // The data is synced to disk before the rename replaces engine.take.
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    output.write(wav);
                    output.getFD().sync();
                }
                if (!temp.renameTo(engine.take)) {
                    throw new IOException("Cannot retain camera WAV");
                }
                engine.rate = rate;
                engine.channels = 1;
                engine.sourceName = "Video microphone stream";
                // Assumes a 44-byte header and 2-byte mono samples. For example, a 96,044-byte
                // file gives 48,000 samples, which is one second at 48 kHz.
                engine.samples = (wav.length - 44) / 2;
                engine.videoTake = true;
                try (FileOutputStream marker = new FileOutputStream(
                    new File(getContext().getNoBackupFilesDir(), "recor-video-source")
                )) {
                    marker.write(1);
                }
                engine.reason = "Video audio retained";
                call.resolve(engine.snapshot());
            } catch (Exception exception) {
                call.reject("Cannot retain camera audio: " +
                    exception.getMessage(), exception);
            } finally {
                engine.finishReservation();
                // The temp file is left behind only if the rename failed, because a successful
                // rename moves it.
                if (temp.exists()) temp.delete();
            }
        });
    }

    @PluginMethod
    public void save(PluginCall call) {
        // Saving needs a finished take with at least one sample, and savePending blocks a second
        // picker.
        if (engine.running.get() || engine.starting.get() ||
            savePending != null || engine.samples <= 0) {
            call.reject("Stop recording before saving a completed take");
            return;
        }
        savePending = call;
        // The user picks the destination. The suggested name uses Locale.ROOT so the timestamp
        // digits stay ASCII.
        startActivityForResult(
            call,
            new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("audio/wav")
                .putExtra(
                    Intent.EXTRA_TITLE,
                    "MEQ-REC0R-" +
                        new SimpleDateFormat(
                            "yyyyMMdd-HHmmss",
                            Locale.ROOT
                        ).format(new Date()) +
                        ".wav"
                ),
            "saveCreated"
        );
    }

    @ActivityCallback
    private void saveCreated(PluginCall call, ActivityResult result) {
        // Cleared before anything else, so a cancel or a missing call still frees the busy state.
        savePending = null;
        if (call == null) return;
        // Cancelling the picker, or getting no Uri back, resolves with saved false rather than
        // rejecting.
        if (result.getResultCode() != Activity.RESULT_OK
            || result.getData() == null
            || result.getData().getData() == null) {
            JSObject canceled = new JSObject();
            canceled.put("saved", false);
            call.resolve(canceled);
            return;
        }
        getBridge().execute(() -> {
            // Copies the take on the executor in 32 KB chunks, and both streams are closed by
            // try-with-resources. openOutputStream can return null, which is turned into an
            // IOException.
            try (
                InputStream input = new FileInputStream(engine.take);
                OutputStream output = getContext().getContentResolver()
                    .openOutputStream(result.getData().getData())
            ) {
                if (output == null) {
                    throw new IOException("Cannot open destination");
                }
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
                JSObject saved = new JSObject();
                saved.put("saved", true);
                call.resolve(saved);
            } catch (Exception exception) {
                call.reject("Unable to save WAV", exception);
            }
        });
    }

    @Override
    protected void handleOnPause() {
        // Pausing invalidates and stops the input check, marks the plugin as background, pauses
        // monitor requests, clears the camera and screen flags and detaches the listener. If
        // stopForLifecycle returns true for the engine's backgroundAllowed, the engine is halted
        // with a lifecycle origin.
        inputCheckRequests.incrementAndGet();
        inputCheck.stop();
        foreground = false;
        monitorRequests.pause(engine::stopMonitoring);
        cameraAwake = false;
        screenAwake(false);
        engine.removeListener(events);
        if (RecorderBackgroundPolicy.stopForLifecycle(
            engine.backgroundAllowed,
            false
        )) {
            engine.lastStopOrigin = "lifecycle-screen-off-disabled";
            Log.i("MEQRecorder", "Stopping: screen-off recording disabled");
            engine.halt();
        }
    }

    @Override
    protected void handleOnResume() {
        // foreground is set first so that begin passes its foreground check when it replays a
        // parked start.
        foreground = true;
        monitorRequests.resume();
        engine.addListener(events);
        // The parked call is taken and cleared before begin runs, so the timer and handleOnStop do
        // not also reject it.
        PluginCall pending = permissionStart;
        permissionStart = null;
        if (pending != null) begin(pending);
        // The screen flag is restored only for keepAwake while recording, and cameraAwake stays
        // cleared until JS sets it again.
        screenAwake(keepAwake && engine.running.get());
        // Sends a fresh progress snapshot, because engine events were not forwarded while the
        // listener was detached.
        notifyListeners("progress", engine.captureSnapshot());
    }

    @Override
    protected void handleOnStop() {
        // A start still parked when the activity stops is rejected here, so it will not be
        // replayed on a later resume.
        PluginCall pending = permissionStart;
        permissionStart = null;
        if (pending != null) {
            pending.reject(
                "Recording cancelled; return to REC0R and press Record"
            );
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Does the same cleanup as handleOnPause, and also unregisters the device callback and
        // rejects any parked start.
        inputCheckRequests.incrementAndGet();
        inputCheck.stop();
        monitorRequests.pause(engine::stopMonitoring);
        AudioManager audio = monitorAudioManager;
        if (audio != null) {
            audio.unregisterAudioDeviceCallback(headphoneCallback);
        }
        foreground = false;
        PluginCall pending = permissionStart;
        permissionStart = null;
        if (pending != null) pending.reject("Recording cancelled");
        engine.removeListener(events);
        screenAwake(false);
        if (RecorderBackgroundPolicy.stopForLifecycle(
            engine.backgroundAllowed,
            false
        )) {
            engine.lastStopOrigin = "lifecycle-screen-off-disabled";
            Log.i("MEQRecorder", "Stopping: screen-off recording disabled");
            engine.halt();
        }
    }

    // Whichever of resolve or reject runs first takes the call through getAndSet, and later calls
    // do nothing. Both the input check and the start completion use it.
    private static final class CallResult
        implements RecorderEngine.Completion {
        private final java.util.concurrent.atomic.AtomicReference<PluginCall> call;

        CallResult(PluginCall call) {
            this.call = new java.util.concurrent.atomic.AtomicReference<>(call);
        }

        @Override
        public void resolve(JSObject data) {
            PluginCall pending = call.getAndSet(null);
            if (pending != null) pending.resolve(data);
        }

        @Override
        public void reject(String message) {
            PluginCall pending = call.getAndSet(null);
            if (pending != null) pending.reject(message);
        }
    }
}
