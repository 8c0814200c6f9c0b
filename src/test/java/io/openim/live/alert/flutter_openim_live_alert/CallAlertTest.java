/*
 * Tests the incoming-call alert plug-in through a DartHost. Calls start with startIncomingCall or
 * @call-ring, taps on the notification or overlay are simulated, and @answer sets what Dart
 * replies to the tapped action. Only one call can ring at a time, so each test uses its own room
 * ids and reads the current alert with @call-alert or from the last recorded line.
 */
package io.openim.live.alert.flutter_openim_live_alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenvatra.app.start.DartHost;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallAlertTest {
  // Each test uses rooms of its own: the tracker's state is static, as in the app.
  private static final String CALL = "{\"accountID\":\"a\",\"title\":\"Alice\",\"rejectText\":\"Reject\",\"acceptText\":\"Accept\"";

  @Test
  @SuppressWarnings("unchecked")
  public void incomingCallNotifiedAndAcceptedByDart() throws Exception {
    DartHost host = new DartHost();
    Map<String, Object> call = (Map<String, Object>) DartHost.fromJson(CALL + ",\"roomID\":\"t1\"}");
    // The expiry is set 30 s ahead so the call isn't refused as stale.
    call.put("expiresAtMs", System.currentTimeMillis() + 30000);
    assertEquals(true, ((Map<?, ?>) host.call("flutter_openim_live_alert", "startIncomingCall", call).value).get("notificationPosted"));
    NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(2811);
    assertEquals(2, notification.actions.length);
    // Dart is set to approve accept, so the tap cancels the notification and launches the main
    // activity.
    host.run("@answer accept true");
    host.run("@call-tap notification accept");
    assertNull(shadowOf(manager).getNotification(2811));
    assertTrue(last(host).startsWith("activity android.intent.action.MAIN com.fenvatra.app.MainActivity"));
  }

  @Test
  public void overlayWhenNotificationsBlockedRefusesOthersAndRejectsAsDartSays() throws Exception {
    DartHost host = new DartHost();
    // With notifications blocked and the overlay allowed, a call that prefers the overlay is shown
    // in it.
    host.run("@allow-notifications off");
    host.run("@overlay on");
    host.run("@call-ring 30000 " + CALL + ",\"roomID\":\"t2\",\"preferOverlay\":true}");
    assertTrue(last(host).contains("\"overlayShown\":true"));
    // A second call while one rings, or an expired one, is refused.
    host.run("@call-ring 30000 " + CALL + ",\"roomID\":\"t3\"}");
    assertTrue(last(host).contains("stale_or_busy"));
    // An expiresAtMs of 1 is long past, so this call is refused as stale.
    host.run("flutter_openim_live_alert startIncomingCall " + CALL + ",\"roomID\":\"t4\",\"expiresAtMs\":1}");
    assertTrue(last(host).contains("stale_or_busy"));
    // A false answer keeps the overlay for another tap; a true one dismisses the call.
    host.run("@answer reject false");
    host.run("@call-tap overlay reject");
    host.run("@call-alert");
    assertTrue(last(host).startsWith("alert overlay"));
    host.run("@answer reject true");
    host.run("@call-tap overlay reject");
    host.run("@call-alert");
    assertEquals("alert none", last(host));
  }

  @Test
  public void unansweredActionReleasedThenCallExpiresOrIsDismissed() throws Exception {
    DartHost host = new DartHost();
    host.run("@call-ring 10000 " + CALL + ",\"roomID\":\"t5\"}");
    // Dart never answers: a second tap while it decides is refused, the 1.5 s timeout frees the call.
    host.run("@call-tap notification accept");
    host.run("@call-tap notification accept");
    host.run("@wait 1600");
    host.run("@call-tap notification accept");
    // Two accepts reached Dart: the first tap and the one after the timeout. The second tap, made
    // within 1.5 s, was not sent.
    assertEquals(2, host.lines.stream().filter(line -> line.startsWith("dart flutter_openim_live_alert accept")).count());
    // By 10.6 s the 10 s call has expired on its own.
    host.run("@wait 9000");
    host.run("@call-alert");
    assertEquals("alert none", last(host));
    host.run("@call-ring 30000 " + CALL + ",\"roomID\":\"t6\"}");
    // Dismissing the ringing room clears the alert at once.
    host.run("flutter_openim_live_alert dismissIncomingCall {\"roomID\":\"t6\"}");
    host.run("@call-alert");
    assertEquals("alert none", last(host));
  }

  /**
   * The newest recorded line holds the latest reply or alert state.
   */
  private static String last(DartHost host) {
    return host.lines.get(host.lines.size() - 1);
  }
}
