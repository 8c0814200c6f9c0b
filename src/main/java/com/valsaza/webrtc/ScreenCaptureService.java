/*
 * start launches the service and arms an 8000 ms timeout on the main looper. onStartCommand then
 * puts the service in the foreground with a low-importance ongoing notification and answers READY
 * or FAILED through the ResultReceiver carried in the intent. A start failure, the timeout and the
 * service's reply all pass one AtomicBoolean, so the caller's receiver gets only the first of them
 * and later ones are dropped. stop only asks the system to stop the service, and onDestroy removes
 * the foreground notification.
 */
package com.valsaza.webrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

// Foreground service that hosts screen capture and reports readiness through a ResultReceiver.
public final class ScreenCaptureService extends Service {
  /**
   * Result codes for the caller's receiver. A FAILED bundle carries a message under "error", and
   * READY sends an empty bundle.
   */
  static final int FAILED = 0;
  static final int READY = 1;
  private static final String CHANNEL = "chatsmi_screen_sharing";
  private static final String RECEIVER = "projectionServiceReceiver";

  public static void start(Context context, ResultReceiver receiver) {
    final Handler handler = new Handler(Looper.getMainLooper());
    final AtomicBoolean completed = new AtomicBoolean(false);
    // Fires after 8000 ms unless a result already arrived. It stops the service and reports
    // FAILED, so a service that never reaches onStartCommand still produces an answer.
    final Runnable timeout =
        () -> {
          if (!completed.compareAndSet(false, true)) {
            return;
          }
          stop(context);
          Bundle bundle = new Bundle();
          bundle.putString("error", "Screen capture foreground service timed out");
          receiver.send(FAILED, bundle);
        };
    // Wraps the caller's receiver. Because it is built with the main-looper handler, its results
    // arrive on that thread, and the first one cancels the timeout.
    final ResultReceiver delegate =
        new ResultReceiver(handler) {
          @Override
          public void onReceiveResult(int resultCode, Bundle resultData) {
            if (!completed.compareAndSet(false, true)) {
              return;
            }
            handler.removeCallbacks(timeout);
            receiver.send(resultCode, resultData);
          }
        };

    Intent intent = new Intent(context, ScreenCaptureService.class);
    intent.putExtra(RECEIVER, delegate);
    // The timeout is posted before the start call, so a synchronous start failure below, sent
    // through the delegate, still removes it and marks the request completed.
    handler.postDelayed(timeout, 8000);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (RuntimeException exception) {
      Bundle bundle = new Bundle();
      bundle.putString("error", "Screen capture foreground service could not start");
      delegate.send(FAILED, bundle);
    }
  }

  public static void stop(Context context) {
    context.stopService(new Intent(context, ScreenCaptureService.class));
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onDestroy() {
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // With no intent or no receiver there is no one to notify, so only this start id is stopped.
    ResultReceiver receiver =
        intent == null ? null : intent.getParcelableExtra(RECEIVER);
    if (receiver == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
            new NotificationChannel(
                CHANNEL,
                "Chats MI screen sharing",
                NotificationManager.IMPORTANCE_LOW));
      }

      Notification notification =
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                  ? new Notification.Builder(this, CHANNEL)
                  : new Notification.Builder(this))
              .setSmallIcon(getApplicationInfo().icon)
              .setContentTitle("Chats MI")
              .setContentText("正在共享屏幕 / Screen sharing")
              .setOngoing(true)
              .build();

      // From Android Q the foreground type is declared as media projection. Both branches use the
      // same notification id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
            7401,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } else {
        startForeground(7401, notification);
      }
      receiver.send(READY, Bundle.EMPTY);
    } catch (RuntimeException exception) {
      Bundle bundle = new Bundle();
      bundle.putString("error", "Screen capture permission or foreground service unavailable");
      receiver.send(FAILED, bundle);
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }
}
