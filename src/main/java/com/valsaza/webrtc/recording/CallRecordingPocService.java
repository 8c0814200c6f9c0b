/*
 * Runs a microphone foreground service for a recording, with all request state held in one static
 * Lease per token: text strings, callback, a preparing flag, a main-thread handler and a start
 * timeout. request checks permission and foreground state, stores the Lease, posts a 5-second
 * timeout and starts the service. onStartCommand then goes foreground with a notification, takes a
 * wake lock and calls ready. Once ready, the notification shows a stop action; it sends a STOP
 * intent back to the service, which only forwards it to the callback. The caller must call release
 * to stop the service. refreshLocale and repeated request calls update the notification in place.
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
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public final class CallRecordingPocService extends Service {
  private static final String TOKEN = "recordingToken", CHANNEL = "call_recording_poc";
  public interface Callback {
    void ready();
    void stopRequested();
    void failed(String code);
  }

  /**
   * Intent action sent by the notification's stop button.
   */
  private static final String STOP = "com.valsaza.webrtc.recording.STOP";
  private static final int NOTIFICATION = 0x524350;

  /**
   * Exists from an accepted request until release or fail. Its callback keeps receiving stop
   * requests and failures after ready, and a repeated request replaces it.
   */
  public static final class Lease {
    final String token;
    RecordingStrings strings;
    Callback callback;
    boolean preparing;
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable timeout;
    public Lease(String token, RecordingStrings strings, Callback callback) {
      this.token = token;
      this.strings = strings;
      this.callback = callback;
    }
  }

  private static CallRecordingPocService running;
  private static Lease lease;
  private String runningToken;
  private PowerManager.WakeLock wakeLock;

  /**
   * The callback is read before release clears the lease. Because the lease outlives ready, a
   * destroy after ready still reports recording_service_destroyed to the callback.
   */
  private static void fail(String token, String code) {
    if (lease == null || !lease.token.equals(token)) return;
    var callback = lease.callback;
    release(token);
    callback.failed(code);
  }

  /**
   * Does nothing when the same strings object is already stored, since the check compares
   * references. If the service is running, the notification is posted again under the same id. If
   * that fails, the stored strings stay unchanged so that a later call retries. Before the service
   * runs, the strings are only stored for onStartCommand to use.
   */
  public static void refreshLocale(String token, RecordingStrings strings) {
    if (lease == null || !lease.token.equals(token) || lease.strings == strings) return;
    if (running != null && token.equals(running.runningToken)) {
      try {
        var manager = (NotificationManager) running.getSystemService(NOTIFICATION_SERVICE);
        if (manager == null) return;
        manager.notify(NOTIFICATION, running.notification(token, strings));
      } catch (RuntimeException ignored) {
        return;
      }
    }
    lease.strings = strings;
  }

  /**
   * Unlike fail, this notifies no callback. The service is stopped only if it already runs with
   * this token.
   */
  public static void release(String token) {
    if (lease == null || !lease.token.equals(token)) return;
    var acquired = lease;
    lease = null;
    acquired.handler.removeCallbacks(acquired.timeout);
    var service = running;
    if (service != null && token.equals(service.runningToken)) {
      running = null;
      service.runningToken = null;
      service.releaseWakeLock();
      try { service.stopForeground(true); } catch (RuntimeException ignored) {}
      try { service.stopSelf(); } catch (RuntimeException ignored) {}
    }
  }

  private void releaseWakeLock() {
    if (wakeLock == null) return;
    try { if (wakeLock.isHeld()) wakeLock.release(); } catch (RuntimeException ignored) {}
    wakeLock = null;
  }

  private Notification notification(String token, RecordingStrings strings) {
    var manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (manager == null) throw new IllegalStateException("notification_manager_unavailable");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CHANNEL, strings.notificationChannel, NotificationManager.IMPORTANCE_LOW));
    }
    var builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
    // The token in the data URI keeps stop PendingIntents for different tokens apart, because
    // PendingIntent matching compares data but not extras.
    var stop = new Intent(this, CallRecordingPocService.class).setAction(STOP).putExtra(TOKEN, token);
    stop.setData(Uri.parse("call-recording-poc://stop/" + token));
    var stopIntent = PendingIntent.getService(this, 0, stop,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Reads the flag from the static lease rather than from a parameter. While preparing, the
    // notification shows the channel name and the preparing text and has no stop action.
    var preparing = lease != null && lease.preparing;
    builder
        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
        .setContentTitle(preparing ? strings.notificationChannel : strings.notificationTitle)
        .setContentText(preparing ? strings.preparingBody() : strings.notificationBody)
        .setOngoing(true).setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_SERVICE);
    if (!preparing) builder.addAction(android.R.drawable.ic_media_pause, strings.stopRecording, stopIntent);
    return builder.build();
  }

  public static void request(Context context, String token, RecordingStrings strings, Callback callback) {
    request(context, token, strings, false, callback);
  }

  /**
   * A repeated call for the running token swaps the callback and refreshes the text. When
   * preparing flips, strings is set to null so that refreshLocale's identity check cannot skip.
   * For example, with preparing true and strings S, calling with S and false sets strings to null,
   * and refreshLocale then posts the version with the stop action. The same token while the
   * service is still starting falls through and gets recording_service_busy.
   */
  public static void request(
      Context context, String token, RecordingStrings strings, boolean preparing, Callback callback) {
    if (lease != null && lease.token.equals(token) && running != null && token.equals(running.runningToken)) {
      lease.callback = callback;
      if (lease.preparing != preparing) {
        lease.preparing = preparing;
        lease.strings = null;
      }
      refreshLocale(token, strings);
      callback.ready();
      return;
    }
    if (lease != null) { callback.failed("recording_service_busy"); return; }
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
    // The lease is stored before the start intent is sent so that onStartCommand finds it.
    lease = new Lease(token, strings, callback);
    lease.preparing = preparing;
    lease.timeout = () -> fail(token, "recording_service_start_timeout");
    lease.handler.postDelayed(lease.timeout, 5000L);
    try {
      var intent = new Intent(context, CallRecordingPocService.class).putExtra(TOKEN, token);
      var component = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? context.startForegroundService(intent)
          : context.startService(intent);
      if (component == null) fail(token, "recording_service_unavailable");
    } catch (RuntimeException error) {
      fail(token, "recording_service_start_failed");
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    var token = runningToken;
    if (running == this) running = null;
    runningToken = null;
    releaseWakeLock();
    if (token != null) fail(token, "recording_service_destroyed");
    super.onDestroy();
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    var token = intent == null ? null : intent.getStringExtra(TOKEN);
    // An unknown token stops this startId only when no lease exists; with a live lease, stopping
    // could end the running recording. Without a lease the service goes foreground once before it
    // stops, since a start sent through startForegroundService must, or the system ends the app.
    if (lease == null || !lease.token.equals(token)) {
      if (lease == null && runningToken == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // No lease exists here, so the throwaway notification uses the English strings.
        try { startForeground(NOTIFICATION, notification(token, RecordingStrings.EN)); stopForeground(true); }
        catch (RuntimeException ignored) {}
      }
      if (lease == null) stopSelf(startId);
      return START_NOT_STICKY;
    }
    // The intent is non-null here because its token matched the lease. The service keeps running
    // until the caller releases the lease.
    if (STOP.equals(intent.getAction())) {
      lease.callback.stopRequested();
      return START_NOT_STICKY;
    }
    if (token.equals(runningToken)) return START_NOT_STICKY;
    try {
      var notification = notification(token, lease.strings);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
      } else {
        startForeground(NOTIFICATION, notification);
      }
      var power = (PowerManager) getSystemService(POWER_SERVICE);
      if (power == null) throw new IllegalStateException("power_manager_unavailable");
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":CallRecordingPoc");
      wakeLock.setReferenceCounted(false);
      // 6 h plus 1 min, or 21,660,000 ms, and without reference counting one release frees it.
      wakeLock.acquire(6 * 60 * 60 * 1000L + 60 * 1000L);
      running = this;
      runningToken = token;
      // The timeout is cancelled before ready so that it cannot fail the lease once the service is
      // running.
      lease.handler.removeCallbacks(lease.timeout);
      lease.callback.ready();
    } catch (RuntimeException error) {
      releaseWakeLock();
      stopForeground(true);
      stopSelf(startId);
      fail(token, "recording_service_start_failed");
    }
    return START_NOT_STICKY;
  }
}
