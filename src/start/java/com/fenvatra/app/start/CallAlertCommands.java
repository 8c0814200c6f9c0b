package com.fenvatra.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.openim.live.alert.flutter_openim_live_alert.R;
import io.openim.live.alert.flutter_openim_live_alert.services.CallService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;


/**
 * Host lines of the incoming call alert (channel flutter_openim_live_alert): the user's settings,
 * what the alert shows, and the user's taps on it.
 */
final class CallAlertCommands {
  private CallAlertCommands() {}

  @SuppressWarnings("unchecked")
  static void register() {
    // "@call-ring MS {json}": Dart's startIncomingCall for a call that expires MS from now (the
    // plug-in compares expiresAtMs with the wall clock, which a script can't know).
    DartHost.COMMANDS.put("call-ring", (host, args) -> {
      // parts[1] is the JSON; a line without it throws.
      String[] parts = args.trim().split("\\s+", 2);
      Map<String, Object> arguments = (Map<String, Object>) DartHost.fromJson(parts[1]);
      // Computed when the line runs, e.g. MS 30000 gives a call that expires 30 s after now.
      arguments.put("expiresAtMs", System.currentTimeMillis() + Long.parseLong(parts[0]));
      host.call("flutter_openim_live_alert", "startIncomingCall", arguments);
    });
    // "@allow-notifications on|off": the user allows or blocks the app's notifications.
    DartHost.COMMANDS.put("allow-notifications",
        (host, args) -> shadowOf(notifications(host)).setNotificationsEnabled("on".equals(args.trim())));
    // "@call-alert": prints what the alert shows: "alert notification ...", "alert overlay ..." or "alert none".
    DartHost.COMMANDS.put("call-alert", (host, args) -> {
      // The alert is looked up by id 2811, the same id call-tap uses.
      Notification notification = shadowOf(notifications(host)).getNotification(2811);
      // instance is null while the call service is not running.
      View overlay = CallService.instance == null ? null : CallService.instance.overlayView;
      if (notification != null) {
        List<String> actions = new ArrayList<>();
        // String.valueOf prints a null title as "null".
        for (Notification.Action action : notification.actions) actions.add(String.valueOf(action.title));
        host.print("alert notification 2811 " + DartHost.toJson(notification.extras.getString(Notification.EXTRA_TITLE))
            + " actions " + DartHost.toJson(actions));
      }
      if (overlay != null) {
        host.print("alert overlay " + DartHost.toJson(text(overlay, R.id.tv_title)) + " buttons "
            + DartHost.toJson(List.of(text(overlay, R.id.btn_reject), text(overlay, R.id.btn_accept))));
      }
      // A notification and an overlay can both print; "alert none" only when neither exists.
      if (notification == null && overlay == null) host.print("alert none");
    });
    // "@call-tap notification|overlay accept|reject": the user taps that button of the alert.
    DartHost.COMMANDS.put("call-tap", (host, args) -> {
      String[] parts = args.trim().split("\\s+");
      // A line without the accept|reject word throws.
      String action = parts[1];
      if ("notification".equals(parts[0])) {
        Notification notification = shadowOf(notifications(host)).getNotification(2811);
        if (notification == null) {
          host.print("tap notification " + action + ": no notification 2811");
          return;
        }
        for (Notification.Action button : notification.actions) {
          // The action's PendingIntent starts CallActionActivity, which the host then launches.
          if (action.equals(shadowOf(button.actionIntent).getSavedIntent().getStringExtra("callAction"))) {
            host.print("tap notification " + action + " " + DartHost.toJson(String.valueOf(button.title)));
            // The activity this starts is launched by settle after the host line.
            button.actionIntent.send();
          }
        }
      } else {
        View overlay = CallService.instance == null ? null : CallService.instance.overlayView;
        if (overlay == null) {
          host.print("tap overlay " + action + ": no overlay");
          return;
        }
        // Any action other than "accept" taps the reject button.
        View button = overlay.findViewById("accept".equals(action) ? R.id.btn_accept : R.id.btn_reject);
        host.print("tap overlay " + action + " " + DartHost.toJson(((TextView) button).getText().toString()));
        button.performClick();
      }
    });
  }

  private static NotificationManager notifications(DartHost host) {
    return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static String text(View overlay, int id) {
    return ((TextView) overlay.findViewById(id)).getText().toString();
  }
}
