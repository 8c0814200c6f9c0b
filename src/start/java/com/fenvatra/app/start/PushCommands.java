package com.fenvatra.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenvatra.app.ChatsmiFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * "@push background|foreground {"notification":{...},"data":{...}}": the system delivers an FCM message
 * to ChatsmiFirebaseMessagingService, as an intent with action com.google.android.c2dm.intent.RECEIVE.
 * Notification fields go in as "gcm.n.NAME" (with the display flag gcm.n.e=1), data fields as extras as
 * they are; a data value that is a JSON object goes in as its JSON text, as FCM sends nested payloads.
 * Prints what reaches the Flutter side ("flutter onMessageReceived ...") and, one line, what the push
 * posted ("push MODE -> posted {...}" / "posted nothing" / "throws ...").
 */
final class PushCommands {
  private PushCommands() {}

  static void register() {
    DartHost.COMMANDS.put("push", PushCommands::push);
  }

  static void push(DartHost host, String args) throws Exception {
    // The limit of 2 keeps the JSON whole even when it holds spaces.
    String[] parts = args.trim().split("\\s+", 2);
    String mode = parts[0];
    // With only a mode given, the push has neither a notification nor data.
    JSONObject message = new JSONObject(parts.length < 2 ? "{}" : parts[1]);
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
    JSONObject notification = message.optJSONObject("notification");
    if (notification != null) {
      // This is set only when a notification object is present, so a data-only push carries no
      // display flag.
      intent.putExtra("gcm.n.e", "1");
      for (Iterator<String> it = notification.keys(); it.hasNext(); ) {
        String name = it.next();
        // String.valueOf turns numbers, booleans and nested objects into their text, since every
        // field goes in as a string extra.
        intent.putExtra("gcm.n." + name, String.valueOf(notification.get(name)));
      }
    }
    JSONObject data = message.optJSONObject("data");
    if (data != null) {
      for (Iterator<String> it = data.keys(); it.hasNext(); ) {
        String name = it.next();
        intent.putExtra(name, String.valueOf(data.get(name)));
      }
    }

    // The process importance is what the service and the library read to tell foreground from background.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    process.pid = android.os.Process.myPid();
    process.processName = host.app.getPackageName();
    // Any mode other than "foreground" counts as background, a misspelt one included.
    process.importance = "foreground".equals(mode)
        ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));

    // The listener is replaced on every push, so what Flutter receives is printed by this host.
    FlutterFirebaseMessagingService.dartListener = remoteMessage ->
        host.print("flutter onMessageReceived " + describe(remoteMessage));
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    // This is a copy taken before the service runs, so the list after it can be compared against
    // it.
    List<Notification> before = new ArrayList<>(shadowOf(manager).getAllNotifications());
    String outcome;
    try {
      // Each push gets a new service instance, so anything remembered from one push to the next
      // lives outside the instance.
      Robolectric.setupService(ChatsmiFirebaseMessagingService.class).handleIntent(intent);
      List<String> posted = new ArrayList<>();
      // Compared by identity: a notification that replaced another with the same tag is new as well.
      for (Notification shown : shadowOf(manager).getAllNotifications()) {
        if (before.stream().noneMatch(old -> old == shown)) posted.add(describe(shown));
      }
      // Several new notifications are printed in the manager's order, separated by spaces.
      outcome = posted.isEmpty() ? "posted nothing" : "posted " + String.join(" ", posted);
    } catch (RuntimeException e) {
      // Only runtime exceptions become a "throws" outcome and still get the push line printed;
      // checked ones leave push().
      outcome = "throws " + e.getClass().getSimpleName() + ": " + e.getMessage();
    }
    host.print("push " + mode + " -> " + outcome);
  }

  private static String describe(RemoteMessage message) {
    // A TreeMap prints keys sorted, e.g. "data" before "notification".
    Map<String, Object> shown = new TreeMap<>();
    shown.put("data", new TreeMap<>(message.getData()));
    if (message.getNotification() != null) {
      Map<String, Object> notification = new TreeMap<>();
      notification.put("title", message.getNotification().getTitle());
      notification.put("body", message.getNotification().getBody());
      shown.put("notification", notification);
    }
    return DartHost.toJson(shown);
  }

  private static String describe(Notification notification) {
    Map<String, Object> shown = new TreeMap<>();
    // With a null default, a missing title stays null instead of becoming the text "null".
    shown.put("title", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TITLE), null));
    shown.put("body", Objects.toString(notification.extras.getCharSequence(Notification.EXTRA_TEXT), null));
    return DartHost.toJson(shown);
  }
}
