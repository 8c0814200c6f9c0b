package com.fenvatra.app.start;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvatra.app.MsgBubbleService;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import unnamed.EngineRegistry;

/** Host lines for MainActivity's own channels: the launcher badge, the bubble, window, update, volume keys. */
final class AppCommands {
  /**
   * Runs once from DartHost's static block; a put under an existing name replaces the earlier
   * command.
   */
  static void register() {
    // "@overlay on|off": the user grants or takes back "display over other apps".
    DartHost.COMMANDS.put("overlay", (host, args) -> ShadowSettings.setCanDrawOverlays("on".equals(args.trim())));
    // "@androidId ID": the id the device reports as Settings.Secure.ANDROID_ID.
    DartHost.COMMANDS.put("androidId", (host, args) ->
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, args.trim()));
    // "@volumeStream": prints which audio stream the activity's volume keys control.
    DartHost.COMMANDS.put("volumeStream", (host, args) ->
        host.print("volume control stream " + host.activity().getVolumeControlStream()));
    // "@window": prints whether the activity window holds FLAG_KEEP_SCREEN_ON, as the window
    // channel sets it.
    DartHost.COMMANDS.put("window", (host, args) -> host.print("keep screen on "
        + ((host.activity().getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)));
    // "@message ID": another (message) notification of the app arrives.
    DartHost.COMMANDS.put("message", (host, args) -> notifications(host).notify(Integer.parseInt(args.trim()),
        new Notification.Builder(host.app, "messages")
            .setSmallIcon(host.app.getApplicationInfo().icon).setContentTitle("message").build()));
    // "@swipe TAG ID": the user swipes a notification away.
    DartHost.COMMANDS.put("swipe", (host, args) -> {
      // TAG must be one word; without an ID the line throws.
      String[] parts = args.trim().split("\\s+");
      notifications(host).cancel(parts[0], Integer.parseInt(parts[1]));
    });
    // "@locale": prints the activity's first locale next to the application's, since the two can
    // differ.
    DartHost.COMMANDS.put("locale", (host, args) -> host.print("locale "
        + host.activity().getResources().getConfiguration().getLocales().get(0) + ", app "
        + host.app.getResources().getConfiguration().getLocales().get(0)));
    // "@notifications": one "tag/id channel number=N" entry per active notification; an untagged
    // one prints "null".
    DartHost.COMMANDS.put("notifications", (host, args) -> {
      StringBuilder text = new StringBuilder("notifications");
      for (StatusBarNotification active : notifications(host).getActiveNotifications()) {
        text.append(' ').append(active.getTag()).append('/').append(active.getId())
            .append(' ').append(active.getNotification().getChannelId()).append(" number=").append(active.getNotification().number);
      }
      host.print(text.toString());
    });
    // "@file NAME TEXT": writes a file into the app's files directory.
    DartHost.COMMANDS.put("file", (host, args) -> {
      String[] parts = args.trim().split("\\s+", 2);
      // Without TEXT the file is written empty; an existing file is overwritten.
      Files.write(new File(host.app.getFilesDir(), parts[0]).toPath(),
          (parts.length < 2 ? "" : parts[1]).getBytes(StandardCharsets.UTF_8));
    });
    // "@installApk NAME": Dart asks to install files/NAME (its absolute path is only known here).
    DartHost.COMMANDS.put("installApk", (host, args) -> host.call("com.chatsmi.app/app_update", "installApk",
        Collections.singletonMap("path", new File(host.app.getFilesDir(), args.trim()).getPath())));
    // "@read URI": what another app (the installer) reads through a content uri.
    DartHost.COMMANDS.put("read", (host, args) -> {
      try (InputStream input = host.app.getContentResolver().openInputStream(Uri.parse(args.trim()))) {
        host.print("read " + args.trim() + " -> " + new String(input.readAllBytes(), StandardCharsets.UTF_8));
      }
    });
    DartHost.COMMANDS.put("bubble", (host, args) -> {
      // Runs what a test sent to the service directly.
      host.settle();
      TextView bubble = bubble();
      host.print(bubble == null ? "bubble none" : "bubble \"" + bubble.getText() + "\" color #"
          + Integer.toHexString(((GradientDrawable) bubble.getBackground()).getColor().getDefaultColor()));
    });
    // "@tapBubble": clicks the bubble and throws when none is shown.
    DartHost.COMMANDS.put("tapBubble", (host, args) -> bubble().performClick());
    // "@staleStart": a START sent for the engine before the current one.
    DartHost.COMMANDS.put("staleStart", (host, args) -> host.app.startForegroundService(
        new Intent(host.app, MsgBubbleService.class)
            .setAction("com.chatsmi.app.message_bubble.START")
            .putExtra("engine_generation", EngineRegistry.currentGeneration() - 1)));
  }

  private static NotificationManager notifications(DartHost host) {
    NotificationManager manager = host.app.getSystemService(NotificationManager.class);
    // On Android O and later a notification needs its channel, so "messages" is created before
    // each use.
    manager.createNotificationChannel(new NotificationChannel(
        "messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
    return manager;
  }

  /** The overlay window the bubble service added, if any. */
  static TextView bubble() {
    WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.WINDOW_SERVICE);
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) {
      // The first view of overlay type is taken as the bubble; other window types are skipped.
      if (((WindowManager.LayoutParams) view.getLayoutParams()).type
          == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return (TextView) view;
    }
    return null;
  }
}
