/*
 * Keeps the bubble overlay in step with the current Flutter engine. Every intent is stamped with
 * EngineRegistry's generation when it is sent, and onStartCommand drops any intent whose stamp no
 * longer matches. A current START adds the overlay if the app may draw over other apps and reports
 * the outcome to an optional ResultReceiver. Unread and alert intents only restyle a bubble that
 * already exists. The static bubbleShowing flag is what startBubbleService checks, so only a
 * bubble that is already up gets re-sent to a newer engine.
 */
package com.fenvatra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import unnamed.EngineRegistry;

/**
 * Foreground service that shows the floating message bubble over other apps: a round placeholder
 * with the unread count, red while a new message waits, that brings the app back when tapped.
 */
public class MsgBubbleService extends Service {
  static final String ACTION_START = "com.chatsmi.app.message_bubble.START";
  static final String ACTION_UPDATE_UNREAD = "com.chatsmi.app.message_bubble.UPDATE_UNREAD";
  static final String ACTION_SHOW_MESSAGE_ALERT = "com.chatsmi.app.message_bubble.SHOW_MESSAGE_ALERT";
  private static final String CHANNEL = "message_bubble";
  private static final int NOTIFICATION_ID = 7201;
  private static final int COLOR_NORMAL = 0xFF2962FF;
  private static final int COLOR_ALERT = 0xFFE53935;

  /** Set only while the bubble view is added to the window manager. */
  private static volatile boolean bubbleShowing;

  private WindowManager windowManager;
  private TextView bubble;
  private int unreadCount;
  private boolean alert;

  public static boolean isBubbleShowing() {
    return bubbleShowing;
  }

  /** A new engine re-sends START so a showing bubble follows its generation; else nothing. */
  public static void startBubbleService(Context context) {
    if (!bubbleShowing) return;
    Intent intent = new Intent(context, MsgBubbleService.class);
    intent.setAction(ACTION_START);
    intent.putExtra("engine_generation", EngineRegistry.currentGeneration());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) return START_NOT_STICKY;
    // An intent without the extra reads -1, which never equals a generation that starts at zero
    // and is only incremented, so it counts as stale.
    boolean current =
        intent.getIntExtra("engine_generation", -1) == EngineRegistry.currentGeneration();
    String action = intent.getAction();
    if (ACTION_START.equals(action)) {
      // A START came through startForegroundService, so startForeground is owed even when the
      // request is then dropped.
      startForeground(NOTIFICATION_ID, buildNotification());
      if (!current) {
        // A stale START leaves a bubble that is already showing in place; otherwise the service
        // stops, and stopSelf(startId) does nothing if a later start has arrived.
        if (!bubbleShowing) stopSelf(startId);
        return START_NOT_STICKY;
      }
      if (Settings.canDrawOverlays(this)) showBubble();
      ResultReceiver receiver = intent.getParcelableExtra("start_result_receiver");
      // Result code 1 means the bubble is up and 0 means it is not, for example when the overlay
      // permission is missing.
      if (receiver != null) receiver.send(bubbleShowing ? 1 : 0, null);
      if (!bubbleShowing) stopSelf(startId);
    } else if (current && bubble != null) {
      if (ACTION_UPDATE_UNREAD.equals(action)) {
        // A negative count is clamped, so -3 shows "0".
        unreadCount = Math.max(0, intent.getIntExtra("unread_count", 0));
      } else if (ACTION_SHOW_MESSAGE_ALERT.equals(action)) {
        alert = true;
      }
      render();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Clears bubbleShowing, so startBubbleService stops re-sending START once the service is gone.
    removeBubble();
    stopForeground(true);
    super.onDestroy();
  }

  private void showBubble() {
    // A repeated START keeps the existing view, count and alert colour.
    if (bubble != null) return;
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // 56 dp in pixels; at density 2.0 this is 112 px square.
    int size = (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        size, size,
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : WindowManager.LayoutParams.TYPE_PHONE,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.END;
    TextView view = new TextView(this);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(Color.WHITE);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    GradientDrawable circle = new GradientDrawable();
    circle.setShape(GradientDrawable.OVAL);
    view.setBackground(circle);
    view.setOnClickListener(v -> openApp());
    try {
      windowManager.addView(view, params);
    } catch (RuntimeException refused) {
      // No overlay right (revoked meanwhile) or no window token: the bubble is not showing.
      return;
    }
    bubble = view;
    // The flag is set only after addView succeeds, so a refused window never reads as showing.
    bubbleShowing = true;
    render();
  }

  private void removeBubble() {
    if (bubble == null) return;
    // Cleared before removeView, which may throw if the window is already gone.
    bubbleShowing = false;
    try {
      windowManager.removeView(bubble);
    } catch (RuntimeException alreadyGone) {
    }
    bubble = null;
  }

  private void render() {
    bubble.setText(String.valueOf(unreadCount));
    ((GradientDrawable) bubble.getBackground()).setColor(alert ? COLOR_ALERT : COLOR_NORMAL);
  }

  /** A tap ends the alert and brings the app's task back to the front. */
  private void openApp() {
    // The alert colour stays until this tap; the unread count stays as last sent.
    alert = false;
    render();
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  private Notification buildNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
          .createNotificationChannel(
              new NotificationChannel(CHANNEL, "Message bubble", NotificationManager.IMPORTANCE_LOW));
    }
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL)
            : new Notification.Builder(this))
        .setSmallIcon(getApplicationInfo().icon)
        .setContentTitle("Chats MI")
        .setContentText("Message bubble is on")
        .setOngoing(true)
        .build();
  }
}
