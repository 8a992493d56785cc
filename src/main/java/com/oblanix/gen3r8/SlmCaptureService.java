/*
 * Records mono 16-bit PCM from the microphone into a WAV file in the no-backup directory while
 * running as a foreground service, and publishes progress through static volatile fields that
 * other threads read. onStartCommand posts the notification, takes a wake lock, resets the shared
 * state and starts a worker thread that runs capture. stopCapture clears recording and stops the
 * AudioRecord so that the worker's blocking read returns. The worker then finalizes the WAV
 * header, releases the recorder and stops the service on the main thread.
 */
package com.oblanix.gen3r8;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import org.json.JSONObject;

public final class SlmCaptureService extends Service {
    /**
     * These static volatile fields carry status between the worker thread and callers on other
     * threads. chain is filled once per recording with route and processing details, and frames
     * counts the mono samples written so far.
     */
    static volatile SlmCaptureService active;
    static volatile boolean recording;
    static volatile boolean paused;
    static volatile File retained;
    static volatile long frames;
    static volatile String error = "";
    static volatile JSObject chain;
    static volatile int rate = 48000;

    /**
     * Serves both as the foreground notification ID and as the request code of the two
     * PendingIntents.
     */
    private static final int ID = 4103;
    private AudioRecord audio;
    private Thread worker;
    private PowerManager.WakeLock wake;

    @Override public void onCreate(){ super.onCreate(); active = this; }
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a stop request.
        if (intent == null || "stop".equals(intent.getAction())) { stopCapture(); return START_NOT_STICKY; }
        // Once a worker exists on this instance, any further start command is ignored.
        if (worker != null) return START_NOT_STICKY;
        try {
            if (Build.VERSION.SDK_INT >= 26)
                getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("meq-slm", "Sound level recording", NotificationManager.IMPORTANCE_LOW));
            PendingIntent stop = PendingIntent.getService(this, ID, new Intent(this, SlmCaptureService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent open = PendingIntent.getActivity(this, ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this, "meq-slm")
                .setSmallIcon(R.drawable.ic_recording)
                .setContentTitle("LYZ3R ROOM · SLM recording")
                .setContentText("Sound retained with screen off · Stop to finish")
                .setContentIntent(open).setOngoing(true).setSilent(true).setUsesChronometer(true)
                .addAction(android.R.drawable.ic_media_pause, "Stop recording", stop).build();
            ServiceCompat.startForeground(this, ID, notification, Build.VERSION.SDK_INT >= 30 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0);
            // The wake lock expires after 20 minutes even if recording continues.
            wake = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sonex:SLM"); wake.acquire(20*60*1000L);
            // recording must be true before the worker starts, because the capture loop exits as
            // soon as it reads false.
            error = ""; frames = 0; chain = null; paused = false; recording = true;
            // A device id of 0 means no specific input; any other value must match the id of an
            // available input, or capture fails.
            int requested = intent.getIntExtra("device", 0);
            worker = new Thread(() -> capture(requested), "Sonex-SLM-Capture"); worker.start();
        } catch(Exception e){ error=Objects.toString(e.getMessage(),e.toString()); recording=false; stopSelf(); }
        return START_NOT_STICKY;
    }
    private void capture(int requested) {
        try {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED) throw new SecurityException("Microphone permission denied");
            AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
            AudioDeviceInfo route=null;
            if(requested!=0){
                for(AudioDeviceInfo d:am.getDevices(AudioManager.GET_DEVICES_INPUTS)) if(d.getId()==requested) route=d;
                if(route==null) throw new IOException("Selected microphone is unavailable");
            }
            // UNPROCESSED is used only when the platform reports support for it. Otherwise
            // VOICE_RECOGNITION is used, and chain marks its processing as unverified.
            boolean unprocessed="true".equals(am.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED));
            int source=unprocessed?MediaRecorder.AudioSource.UNPROCESSED:MediaRecorder.AudioSource.VOICE_RECOGNITION;
            int min=AudioRecord.getMinBufferSize(rate,AudioFormat.CHANNEL_IN_MONO,AudioFormat.ENCODING_PCM_16BIT);
            // The buffer is four times the minimum size, but never less than 16384 bytes.
            audio=new AudioRecord.Builder().setAudioSource(source).setAudioFormat(new AudioFormat.Builder().setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_IN_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()).setBufferSizeInBytes(Math.max(16384,min*4)).build();
            if(audio.getState()!=AudioRecord.STATE_INITIALIZED) throw new IOException("Microphone initialization failed");
            if(route!=null&&!audio.setPreferredDevice(route)) throw new IOException("Selected input cannot be routed");
            audio.startRecording();
            if(audio.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Microphone did not start");
            retained=new File(getNoBackupFilesDir(),"slm-native-"+System.currentTimeMillis()+".wav");
            try (RandomAccessFile out=new RandomAccessFile(retained,"rw")) {
                // Each read takes up to 4096 samples, and pcm holds their little-endian bytes.
                // last times the header rewrites, and expected holds the route id seen on the
                // previous block.
                out.write(PcmWav.header(0,rate)); short[] b=new short[4096]; byte[]pcm=new byte[b.length*2]; long last=0; int expected=0;
                while(recording){
                    // A non-positive read after stopCapture ends the loop quietly; while still
                    // recording, it is reported as an interruption.
                    int n=audio.read(b,0,b.length,AudioRecord.READ_BLOCKING); if(n<=0){ if(recording) throw new IOException("Microphone interrupted: "+n); break; }
                    // Any change of the routed input invalidates the calibration reference
                    AudioDeviceInfo routed=audio.getRoutedDevice(); if(routed==null) throw new IOException("Microphone route unavailable");
                    // If device 3 was requested, a block routed to 5 fails at once. With no
                    // request, the first block's id becomes expected, and any later change fails.
                    if((requested!=0&&requested!=routed.getId())||(expected!=0&&expected!=routed.getId())) throw new IOException("Microphone changed; reference invalidated");
                    expected=routed.getId();
                    // chain is built from the first block only, once the route is known.
                    if(chain==null){
                        JSObject c=new JSObject(); c.put("deviceId",String.valueOf(expected)); c.put("label",routed.getProductName().toString()); c.put("rate",rate); c.put("trackRate",rate); c.put("channels",1);
                        c.put("agc",unprocessed?Boolean.FALSE:JSONObject.NULL); c.put("noise",unprocessed?Boolean.FALSE:JSONObject.NULL); c.put("echo",unprocessed?Boolean.FALSE:JSONObject.NULL); c.put("connection",retained.getName());
                        c.put("source",unprocessed?"Android UNPROCESSED":"Android VOICE_RECOGNITION; processing unverified"); chain=c;
                    }
                    // While paused, blocks are still read and route-checked but then discarded, so
                    // frames stops advancing.
                    if(paused) continue; for(int j=0;j<n;j++){ pcm[j*2]=(byte)b[j]; pcm[j*2+1]=(byte)(b[j]>>8); }
                    // Capture stops before the PCM data would pass 56 MiB (29,360,128 samples,
                    // about 612 s at 48000 Hz), or when free space drops below 64 MiB. The block
                    // in hand is not written.
                    if((frames+n)*2>56L*1024*1024||getNoBackupFilesDir().getUsableSpace()<64*1024*1024){error="Storage limit reached; sound retained";break;}
                    // Rewrite the WAV header about once a second so the file stays valid if the process dies
                    out.write(pcm,0,n*2); frames+=n; long now=SystemClock.elapsedRealtime(); if(now-last>1000){out.seek(0);out.write(PcmWav.header(frames*2,rate));out.seek(frames*2+44);out.getFD().sync();last=now;}
                }
                // The final header uses the exact sample count. The loop's seek back to
                // frames*2+44 assumes a 44-byte header.
                out.seek(0); out.write(PcmWav.header(frames*2,rate)); out.getFD().sync();
            }
        } catch(Exception e){ error=Objects.toString(e.getMessage(),e.toString()); }
        finally{ recording=false; if(audio!=null){try{audio.stop();}catch(Exception ignored){} audio.release(); audio=null;}
            // Stopping the foreground state and the service is posted to the main thread because
            // this code runs on the worker.
            new Handler(Looper.getMainLooper()).post(() -> { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf(); });
        }
    }
    /**
     * Stopping the recorder makes the blocking read return, so the worker sees recording as false
     * and finalizes the file.
     */
    void stopCapture(){ recording=false; if(audio!=null){try{audio.stop();}catch(Exception ignored){}} }
    /**
     * Waits at most 5 seconds for the worker to finish the header; if it is still running, an
     * IllegalStateException is thrown.
     */
    void awaitStop() throws InterruptedException { stopCapture(); Thread w=worker; if(w!=null) w.join(5000); if(w!=null&&w.isAlive()) throw new IllegalStateException("Waiting for microphone finalization"); }
    /**
     * Removing the app's task ends recording and leaves a note in error; the file is kept.
     */
    @Override public void onTaskRemoved(Intent rootIntent){ error="App closed; native sound retained"; stopCapture(); super.onTaskRemoved(rootIntent); }
    /**
     * Releases the wake lock, and clears active only if it still refers to this instance.
     */
    @Override public void onDestroy(){ stopCapture(); if(wake!=null&&wake.isHeld())wake.release(); if(active==this)active=null; super.onDestroy(); }
    @Override public IBinder onBind(Intent intent){ return null; }
}
