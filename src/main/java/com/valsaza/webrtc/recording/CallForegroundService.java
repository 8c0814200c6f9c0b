/*
 * Keeps one microphone-type foreground service alive for a call, keyed by a lease token the caller
 * supplies. start checks the request, records the token and callback in static fields, posts a
 * 5-second timeout on the main looper and asks the system to start the service. onStartCommand
 * then puts the service in the foreground, takes a partial wake lock and reports ready. The static
 * fields are shared by the static entry points and the service instance. release and fail clear
 * the requested token, so a later start is no longer refused as busy.
 */
package com.valsaza.webrtc.recording;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public final class CallForegroundService extends Service {
  public interface Callback {
    void ready();
    void failed(String code);
  }

  private static final String TOKEN = "leaseID", CHANNEL = "ongoing_call";
  private static final int NOTIFICATION = 0x43414C4C;
  /**
   * Runs the start timeout on the main thread.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set only once onStartCommand has gone foreground and taken the wake lock for the requested
   * token.
   */
  private static CallForegroundService running;
  /**
   * Non-null from an accepted start until release or fail; while set, start refuses other tokens
   * as busy.
   */
  private static String requestedToken;
  /**
   * Cleared before it is invoked, so ready or failed reaches it at most once.
   */
  private static Callback pending;
  private static Runnable timeout;
  private String runningToken;
  private PowerManager.WakeLock wakeLock;

  private static void clearTimeout() {
    if (timeout == null) return;
    main.removeCallbacks(timeout);
    timeout = null;
  }

  /**
   * Ignores any token but the current request, so a late timeout or destroy from an older lease
   * cannot fail a newer one. State is cleared before the callback runs, so the callback may call
   * start again.
   */
  private static void fail(String token, String code) {
    if (!token.equals(requestedToken)) return;
    var callback = pending;
    pending = null;
    requestedToken = null;
    clearTimeout();
    if (callback != null) callback.failed(code);
  }

  /**
   * Returns true only when the token is the requested lease, the service runs with it and the wake
   * lock is still held. If the lock has lapsed, for example after its six-hour-one-minute limit,
   * the lease is released and false is returned.
   */
  public static boolean isActive(String token) {
    if (token == null || !token.equals(requestedToken) || running == null || !token.equals(running.runningToken)) return false;
    var lock = running.wakeLock;
    if (lock != null && lock.isHeld()) return true;
    release(token);
    return false;
  }

  /**
   * Throws when the system service is missing; each caller catches RuntimeException.
   */
  private Notification notification() {
    var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) throw new IllegalStateException("notification_manager_unavailable");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Ongoing calls", NotificationManager.IMPORTANCE_LOW));
    }
    var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    var launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launcher != null) {
      builder.setContentIntent(PendingIntent.getActivity(this, 0, launcher, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder
        .setSmallIcon(android.R.drawable.sym_call_incoming)
        .setContentTitle("Call in progress")
        .setContentText("Tap to return to the call")
        .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_CALL)
        .build();
  }

  /**
   * Does nothing for null or non-current tokens. A caller still waiting in start is told
   * call_ended. If the service has not gone foreground yet, its later onStartCommand finds no
   * matching request and stops as stale.
   */
  public static void release(String token) {
    if (token == null || !token.equals(requestedToken)) return;
    requestedToken = null;
    clearTimeout();
    var callback = pending;
    pending = null;
    if (callback != null) callback.failed("call_ended");
    var service = running;
    if (service != null && token.equals(service.runningToken)) {
      running = null;
      service.runningToken = null;
      service.releaseWakeLock();
      // Each stop is guarded so that the state cleanup above always completes.
      try { service.stopForeground(true); }
      catch (RuntimeException ignored) {}
      try { service.stopSelf(); }
      catch (RuntimeException ignored) {}
    }
  }

  private void releaseWakeLock() {
    var lock = wakeLock;
    if (lock == null) return;
    try {
      // The isHeld check avoids releasing a lock that has already timed out.
      if (lock.isHeld()) lock.release();
    } catch (RuntimeException ignored) {}
    wakeLock = null;
  }

  /**
   * Checks run in order, and each refusal leaves the static state untouched. A token that is
   * already active gets ready at once.
   */
  public static void start(Context context, String caller, String token, Callback callback) {
    if (caller == null || caller.isEmpty() || token == null || token.isEmpty()) {
      callback.failed("invalid_call_lease");
      return;
    }
    if (isActive(token)) { callback.ready(); return; }
    if (requestedToken != null) { callback.failed("call_service_busy"); return; }
    if (context.checkPermission(Manifest.permission.RECORD_AUDIO, android.os.Process.myPid(), android.os.Process.myUid())
        != PackageManager.PERMISSION_GRANTED) {
      callback.failed("microphone_permission_required");
      return;
    }
    // A foreground service may only be started while the app itself is in the foreground.
    var process = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(process);
    if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
      callback.failed("foreground_start_required");
      return;
    }
    // State is stored before the start intent is sent so that onStartCommand can match the token.
    // If onStartCommand has not reported ready within 5000 ms, start_timeout is reported.
    requestedToken = token;
    pending = callback;
    timeout = () -> fail(token, "call_service_start_timeout");
    main.postDelayed(timeout, 5000L);
    try {
      var intent = new Intent(context, CallForegroundService.class).putExtra(TOKEN, token);
      var component = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? context.startForegroundService(intent)
          : context.startService(intent);
      // A null component means the service could not be found. The catch also covers the system
      // refusing to start the service.
      if (component == null) fail(token, "call_service_unavailable");
    } catch (RuntimeException error) {
      fail(token, "call_service_start_failed");
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Once the service is ready, pending is null, so fail here only clears requestedToken; this
   * keeps a destroyed service from blocking later starts.
   */
  @Override public void onDestroy() {
    var token = runningToken;
    if (running == this) running = null;
    runningToken = null;
    releaseWakeLock();
    if (token != null) fail(token, "call_service_destroyed");
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    var token = intent == null ? null : intent.getStringExtra(TOKEN);
    // Stale or redelivered starts (null intent, old token) stop only this startId, leaving a newer
    // start alive. A service not yet foreground goes foreground once first: a start sent through
    // startForegroundService that stops without it makes the system end the app.
    if (token == null || !token.equals(requestedToken)) {
      if (runningToken == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try { startForeground(NOTIFICATION, notification()); stopForeground(true); }
        catch (RuntimeException ignored) {}
      }
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    // A repeated start for the token already in the foreground needs no work.
    if (token.equals(runningToken)) return START_NOT_STICKY;
    try {
      var notification = notification();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // From Android R on, microphone access in the foreground needs the microphone service
        // type.
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIFICATION, notification);
      }
      var power = (PowerManager) getSystemService(POWER_SERVICE);
      if (power == null) throw new IllegalStateException("power_manager_unavailable");
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":Call");
      // Without reference counting, one release frees the lock however often it was acquired. The
      // timeout is 6 h plus 1 min, or 21,660,000 ms.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(6 * 60 * 60 * 1000L + 60 * 1000L);
      running = this;
      runningToken = token;
      var callback = pending;
      pending = null;
      clearTimeout();
      if (callback != null) callback.ready();
    } catch (RuntimeException error) {
      releaseWakeLock();
      try { stopForeground(true); }
      catch (RuntimeException ignored) {}
      stopSelf(startId);
      fail(token, "call_service_start_failed");
    }
    return START_NOT_STICKY;
  }
}
