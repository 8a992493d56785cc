/*
 * Runs a recording as a foreground service around one process-wide RecorderEngine. launch reserves
 * the engine, parks the start parameters in a static PendingStart and starts the service with the
 * session token. onStartCommand then takes that PendingStart exactly once, goes foreground with a
 * microphone-type notification, holds a partial wake lock and runs engine.begin on a worker
 * thread. The service finishes when the engine reports "stopped", when a start fails, or when a
 * notification Stop leaves the engine idle. Static state is guarded by the class lock shared with
 * the synchronized static methods.
 */
package com.oblanix.gen3r8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import org.json.JSONArray;

/** Foreground service that owns the shared recorder engine. */
public final class RecorderService extends Service
{
    private static final String CHANNEL = "meq-recording";
    private static final int NOTIFICATION = 4101;
    private static final String START = "meq.recorder.START";
    private static final String STOP = "meq.recorder.STOP";
    /**
     * Engine shared by every service instance and by outside callers; engine() creates it lazily.
     */
    private static RecorderEngine shared;
    /**
     * Start parameters handed from launch to onStartCommand; they are cleared as soon as they are
     * taken.
     */
    private static PendingStart pending;
    private static long currentSession;
    /**
     * True from onCreate to onDestroy; launch refuses while an earlier service instance is still
     * alive.
     */
    private static boolean serviceAlive;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    /**
     * Finishing is posted to the main-thread handler rather than run on the thread delivering the
     * event.
     */
    private final RecorderEngine.Listener events = (event, data) -> {
        if ("stopped".equals(event)) handler.post(this::finish);
    };

    static synchronized RecorderEngine engine(Context context)
    {
        if (shared == null) shared = new RecorderEngine(context);
        return shared;
    }

    static synchronized void launch(Context context, String input, String pcb,
                                    String photo, JSONArray channels,
                                    int sampleRate, boolean continueWithAppOff,
                                    RecorderEngine.Completion completion)
    {
        RecorderEngine engine = engine(context);
        // Both checks must pass, no live service and a successful reservation; otherwise the
        // caller is rejected before any state is set.
        if (serviceAlive || !engine.reserve())
        {
            completion.reject("Recorder is busy");
            return;
        }
        engine.inputSelection = input;
        engine.pcbChannels = channels;
        engine.pcbModel = pcb;
        // A photo value longer than 255 characters is replaced by an empty string.
        engine.pcbPhoto = photo.length() > 255 ? "" : photo;
        context.getSharedPreferences("meq-recorder-source", Context.MODE_PRIVATE)
                .edit().putString("input", input).apply();
        // The reservation's token travels both in the intent and in PendingStart, so
        // onStartCommand can match the two.
        currentSession = engine.sessionToken;
        pending = new PendingStart(sampleRate, continueWithAppOff,
                currentSession, completion);
        try
        {
            ContextCompat.startForegroundService(context,
                    new Intent(context, RecorderService.class)
                            .setAction(START).putExtra("session",
                                    currentSession));
        } catch (Exception e)
        {
            // If the service cannot start, the pending start and the reservation are both undone,
            // so the next launch is not reported busy.
            pending = null;
            engine.finishReservation();
            completion.reject("Recording service could not start: " + e.getMessage());
        }
    }

    static void halt(Context context)
    {
        engine(context).halt();
    }

    private static final class PendingStart
    {
        final int rate;
        final boolean continueOff;
        final long session;
        final RecorderEngine.Completion completion;

        PendingStart(int rate, boolean continueOff, long session,
                     RecorderEngine.Completion completion)
        {
            this.rate = rate;
            this.continueOff = continueOff;
            this.session = session;
            this.completion = completion;
        }
    }

    private void channel()
    {
        // Notification channels exist only on API 26 and later, so older versions skip this.
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    "Audio recording", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Recording status and Stop recording control");
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    /**
     * Stored in engine.controlsVisible. It is false when the app's notifications are off or the
     * channel is blocked, which means the Stop action cannot be seen.
     */
    private boolean notificationsVisible()
    {
        NotificationManagerCompat compat = NotificationManagerCompat.from(this);
        if (!compat.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 26)
        {
            NotificationChannel channel = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .getNotificationChannel(CHANNEL);
            return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    private Notification notification(long token)
    {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("openRecorder", true);
        // Distinct request codes NOTIFICATION and NOTIFICATION + 1 keep the open and stop
        // PendingIntents from replacing each other.
        PendingIntent openPending = PendingIntent.getActivity(this,
                NOTIFICATION, open, PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        // The Stop action carries this notification's session token, which haltSession receives.
        Intent stop = new Intent(this, RecorderService.class)
                .setAction(STOP).putExtra("session", token);
        PendingIntent stopPending = PendingIntent.getService(this,
                NOTIFICATION + 1, stop, PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_recording)
                .setContentTitle("Fieldlab · Recording audio")
                .setContentText("Audio recording · continuous parts")
                .setContentIntent(openPending)
                .setWhen(System.currentTimeMillis())
                .setUsesChronometer(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .addAction(android.R.drawable.ic_media_pause,
                        "Stop recording", stopPending)
                .build();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        synchronized (RecorderService.class) { serviceAlive = true; }
        channel();
        engine(this).addListener(events);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        RecorderEngine engine = engine(this);
        // A null intent carries no start request, so the service just finishes.
        if (intent == null)
        {
            finish();
            return START_NOT_STICKY;
        }
        if (STOP.equals(intent.getAction()))
        {
            // The service stays up while the engine is still running or starting; its "stopped"
            // event finishes it later.
            engine.haltSession(intent.getLongExtra("session", 0L));
            if (!engine.running.get() && !engine.starting.get()) finish();
            return START_NOT_STICKY;
        }
        PendingStart start;
        // Taking and clearing pending under the class lock consumes each start once, so a repeated
        // START intent finds nothing.
        synchronized (RecorderService.class)
        {
            start = pending;
            pending = null;
        }
        // Anything other than a START whose session matches the pending one is ignored; the
        // service finishes only if nothing is recording.
        if (!START.equals(intent.getAction()) || start == null
                || !RecorderBackgroundPolicy.appliesToSession(
                intent.getLongExtra("session", 0L), start.session))
        {
            if (!engine.running.get()) finish();
            return START_NOT_STICKY;
        }
        try
        {
            // Goes foreground before any other setup; from API 30 the microphone type is declared,
            // and older versions pass 0.
            ServiceCompat.startForeground(this, NOTIFICATION,
                    notification(start.session),
                    Build.VERSION.SDK_INT >= 30
                            ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
            engine.controlsVisible = notificationsVisible();
            engine.backgroundAllowed = RecorderBackgroundPolicy.mayContinue(
                    start.continueOff);
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running with the screen off; it is released only
            // in onDestroy.
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "Fieldlab:Recorder");
            wakeLock.acquire();
            // engine.begin runs off the main thread. A rejection is forwarded to the caller and
            // also finishes the service, while success leaves it running.
            engine.worker = new Thread(() -> engine.begin(start.rate,
                    new RecorderEngine.Completion()
                    {
                        @Override
                        public void resolve(JSObject result)
                        {
                            start.completion.resolve(result);
                        }

                        @Override
                        public void reject(String message)
                        {
                            start.completion.reject(message);
                            handler.post(RecorderService.this::finish);
                        }
                    }), "Fieldlab-RecorderStart");
            engine.worker.start();
        } catch (Exception e)
        {
            // Any setup failure releases the reservation, halts the engine, rejects the caller and
            // finishes.
            engine.finishReservation();
            engine.halt();
            start.completion.reject("Recording service unavailable: " + e.getMessage());
            finish();
        }
        return START_NOT_STICKY;
    }

    private void finish()
    {
        // Removes the notification along with the foreground state, then stops the service, after
        // which onDestroy runs.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Sets the reason string before halting when the app's task is removed.
        engine(this).reason = "App closed · take retained";
        engine(this).halt();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // The listener is removed before halting, so a "stopped" event from this halt no longer
        // posts finish to this instance.
        engine(this).removeListener(events);
        engine(this).halt();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Cleared last, after the wake lock is released, so launch can start a new service again.
        synchronized (RecorderService.class) { serviceAlive = false; }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
