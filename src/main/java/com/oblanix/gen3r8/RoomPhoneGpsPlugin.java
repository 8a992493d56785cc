/*
 * Records phone GPS fixes into a RoomPositionTrack through LocationManager. Plugin calls and
 * lifecycle hooks are all posted to the main-looper Handler, and location updates are delivered on
 * that looper too, so every field is touched on one thread. start uses begin directly when precise
 * permission is held; otherwise it parks the call in authorizing until the permission callback
 * runs. A grant that arrives while the app is in the background waits in ready until resume. stop,
 * pause or a disabled provider finishes the track and removes the listener.
 */
package com.oblanix.gen3r8;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "RoomPhoneGps",
    permissions = {
      @Permission(
          alias = "location",
          strings = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
          })
    })
public final class RoomPhoneGpsPlugin extends Plugin {
  private final Handler main = new Handler(Looper.getMainLooper());
  private LocationManager locations;
  private RoomPositionTrack track;
  private LocationListener listener;
  // authorizing waits for the permission result; ready has permission but waits for the
  // foreground. start rejects while either is set or a track is active.
  private PluginCall authorizing;
  private PluginCall ready;
  private boolean foreground;
  // Elapsed-realtime nanoseconds: the start of this run and the last accepted fix, used to drop
  // stale or repeated fixes.
  private long startedElapsed;
  private long previousElapsed;

  @Override
  public void load() {
    locations = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
    track = new RoomPositionTrack(getContext(), "phone");
  }

  // Only the fine grant counts; coarse location alone is not enough.
  private boolean preciseLocation() {
    return ContextCompat.checkSelfPermission(
            getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
  }

  @PluginMethod
  public void start(PluginCall call) {
    main.post(() -> {
      if (track.active() || authorizing != null || ready != null) {
        call.reject("A phone GPS start or recording is already active.");
        return;
      }
      if (!foreground) {
        call.reject("Open the app to start phone GPS.");
        return;
      }
      if (preciseLocation()) {
        begin(call);
      } else {
        authorizing = call;
        requestPermissionForAlias("location", call, "onLocationPermission");
      }
    });
  }

  @PermissionCallback
  private void onLocationPermission(PluginCall call) {
    main.post(() -> {
      // Ignores a result whose call was already cancelled by stop.
      if (authorizing != call) return;
      authorizing = null;
      if (!preciseLocation()) {
        call.reject("Phone GPS needs precise location permission.");
      } else if (foreground) {
        begin(call);
      } else {
        // Started once the app returns to the foreground.
        ready = call;
      }
    });
  }

  private void begin(PluginCall call) {
    // Permission is checked again because this is also reached from resume. The GPS provider must
    // be enabled.
    if (!preciseLocation() || locations == null || !locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      call.reject("Turn on precise phone location to start GPS.");
      return;
    }
    startedElapsed = SystemClock.elapsedRealtimeNanos();
    previousElapsed = 0;
    LocationListener active = new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // listener != this drops callbacks from a listener that has already been cleared or
        // replaced. Mock-provider fixes are rejected.
        if (listener != this || !foreground || !track.active() || location.isFromMockProvider()) return;
        // Skip fixes older than this start or not newer than the last accepted one.
        long elapsed = location.getElapsedRealtimeNanos();
        if (elapsed < startedElapsed || elapsed <= previousElapsed) return;
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || Math.abs(latitude) > 90
            || Math.abs(longitude) > 180) return;
        // Updated only after the coordinate checks, so a rejected fix does not block a later one.
        previousElapsed = elapsed;
        double accuracy = location.getAccuracy();
        // Missing, negative or non-finite accuracy becomes null; a time of 0 or less likewise
        // becomes null below.
        Double accuracyMeters = location.hasAccuracy() && Double.isFinite(accuracy) && accuracy >= 0
            ? accuracy : null;
        boolean accepted = track.add(RoomPositionTrack.point(
            latitude, longitude, location.getTime() > 0 ? location.getTime() : null, accuracyMeters));
        // When the track rejects a point, updates stop, but the track itself is not finished here.
        if (!accepted) clearListener();
      }

      @Override
      public void onProviderDisabled(String provider) {
        if (listener == this) finish("Phone location was turned off. Track saved.");
      }

      @Override
      public void onProviderEnabled(String provider) {}

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {}
    };
    // Assigned before requesting updates, so the first callback passes the listener check.
    listener = active;
    try {
      // At least 1000 ms between updates, with no minimum distance.
      locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, active, Looper.getMainLooper());
      track.begin("Waiting for a phone GPS fix.");
      // If begin did not activate the track, the listener is removed, and the call still resolves
      // with the snapshot.
      if (!track.active()) clearListener();
      call.resolve(track.snapshot());
    } catch (RuntimeException failure) {
      clearListener();
      call.reject("Phone GPS could not start: " + failure.getMessage());
    }
  }

  private void clearListener() {
    LocationListener previous = listener;
    // Nulled before removeUpdates, so any late callback from the old listener fails its listener
    // != this check.
    listener = null;
    if (previous != null) {
      try {
        locations.removeUpdates(previous);
      } catch (SecurityException ignored) {}
    }
  }

  private void finish(String status) {
    clearListener();
    if (track.active()) track.finish(status);
  }

  @PluginMethod
  public void status(PluginCall call) {
    main.post(() -> call.resolve(track.snapshot()));
  }

  @PluginMethod
  public void stop(PluginCall call) {
    main.post(() -> {
      // Pending starts are rejected before the track is finished, so no parked call can start
      // recording later.
      if (ready != null) {
        ready.reject("Phone GPS start was cancelled.");
        ready = null;
      }
      if (authorizing != null) {
        authorizing.reject("Phone GPS start was cancelled.");
        authorizing = null;
      }
      finish("Phone GPS track saved.");
      call.resolve(track.snapshot());
    });
  }

  @Override
  protected void handleOnResume() {
    main.post(() -> {
      foreground = true;
      // Starts a call whose permission was granted while the app was in the background.
      PluginCall waiting = ready;
      if (waiting != null) {
        ready = null;
        begin(waiting);
      }
    });
  }

  @Override
  protected void handleOnPause() {
    main.post(() -> {
      foreground = false;
      // Only the active recording ends here; a parked ready call stays and starts again on resume.
      finish("Phone GPS stopped when the app left the foreground. Track saved.");
    });
  }
}
