/*
 * Drives the message bubble channel and MsgBubbleService through DartHost. The bubble helper reads
 * the bubble's label and colour from the line printed by the @bubble host line. notificationCount
 * settles the host before counting notifications. Starting the bubble needs the overlay right
 * granted by "@overlay on"; once running, the bubble shows a clamped unread count in blue, or in
 * red while an alert is up. A tap clears the alert and brings MainActivity back. Service intents
 * that carry an older engine generation are ignored. The settings calls are checked by the
 * activity lines they print.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import com.fenvatra.app.start.DartHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.EngineRegistry;

/** The message bubble channel and MsgBubbleService (job 2). */
@RunWith(RobolectricTestRunner.class)
public class MsgBubbleServiceTest {
  private static final String BUBBLE = "com.chatsmi.app/message_bubble";
  private static final String BLUE = "color #ff2962ff";
  private static final String RED = "color #ffe53935";

  @Test
  public void bubbleShowsTheUnreadCountAndAlertUntilStopped() throws Exception {
    DartHost host = new DartHost();
    host.run("@overlay on");
    assertEquals(true, host.call(BUBBLE, "startBubble", null).value);
    assertEquals(true, host.call(BUBBLE, "isBubbleRunning", null).value);
    // A running bubble keeps one notification posted, and stopBubble removes it.
    assertEquals(1, notificationCount(host));
    host.call(BUBBLE, "updateUnreadCount", Map.of("count", 4));
    assertEquals("bubble \"4\" " + BLUE, bubble(host));
    assertEquals(true, host.call(BUBBLE, "showMessageAlert", null).value);
    // The count stays at 4 and only the colour changes while the alert is up.
    assertEquals("bubble \"4\" " + RED, bubble(host));
    host.call(BUBBLE, "stopBubble", null);
    assertEquals(false, host.call(BUBBLE, "isBubbleRunning", null).value);
    // With the bubble stopped, an update replies false and no bubble is drawn.
    assertEquals(false, host.call(BUBBLE, "updateUnreadCount", Map.of("count", 1)).value);
    assertEquals("bubble none", bubble(host));
    assertEquals(0, notificationCount(host));
  }

  @Test
  public void bubbleNeedsTheOverlayRightAndClampsTheCount() throws Exception {
    DartHost host = new DartHost();
    // Without the overlay right, both startBubble and moveTaskToBackground reply false.
    assertEquals(false, host.call(BUBBLE, "startBubble", null).value);
    assertEquals(false, host.call(BUBBLE, "moveTaskToBackground", null).value);
    host.run("@overlay on");
    host.call(BUBBLE, "startBubble", null);
    // A negative count is clamped: the bubble later shows "0".
    host.call(BUBBLE, "updateUnreadCount", Map.of("count", -3));
    host.call(BUBBLE, "showMessageAlert", null);
    // A tap ends the alert and brings the app back.
    host.run("@tapBubble");
    // The tap's last printed line is a start of MainActivity with no action.
    assertEquals("activity null com.fenvatra.app.MainActivity flags=0x30000000", host.lines.get(host.lines.size() - 1));
    // After the tap, the alert is gone, so the colour is back to blue with the clamped count.
    assertEquals("bubble \"0\" " + BLUE, bubble(host));
    assertEquals(true, host.call(BUBBLE, "moveTaskToBackground", null).value);
    host.call(BUBBLE, "stopBubble", null);
  }

  @Test
  public void requestsFromAnOlderEngineGenerationAreIgnored() throws Exception {
    DartHost host = new DartHost();
    host.run("@overlay on");
    host.call(BUBBLE, "startBubble", null);
    // An update stamped with one generation less than the current one must leave the bubble
    // unchanged at "0".
    host.app.startService(new Intent(host.app, MsgBubbleService.class)
        .setAction("com.chatsmi.app.message_bubble.UPDATE_UNREAD")
        .putExtra("engine_generation", EngineRegistry.currentGeneration() - 1)
        .putExtra("unread_count", 9));
    assertEquals("bubble \"0\" " + BLUE, bubble(host));
    host.call(BUBBLE, "stopBubble", null);
    // A stale start after stopBubble must not revive the bubble or its notification.
    host.run("@staleStart");
    assertEquals(false, host.call(BUBBLE, "isBubbleRunning", null).value);
    assertEquals(0, notificationCount(host));
  }

  @Test
  public void settingsCallsStartTheirIntents() {
    DartHost host = new DartHost();
    for (String method : List.of("openOverlaySettings", "requestIgnoreBatteryOptimizations", "openAppDetailsSettings")) {
      assertEquals(true, host.call(BUBBLE, method, null).value);
    }
    assertEquals(List.of(
            "activity android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.fenvatra.app",
            "activity android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.fenvatra.app",
            "activity android.settings.APPLICATION_DETAILS_SETTINGS package:com.fenvatra.app"),
        List.of(host.lines.get(1), host.lines.get(3), host.lines.get(5)));
  }

  /**
   * Asks the host to print the bubble's state and returns that last printed line, such as "bubble
   * none" or a label and colour.
   */
  private static String bubble(DartHost host) throws Exception {
    host.run("@bubble");
    return host.lines.get(host.lines.size() - 1);
  }

  private static int notificationCount(DartHost host) {
    // Settles pending work first, so notifications posted or removed by the service are counted.
    host.settle();
    return shadowOf(host.app.getSystemService(NotificationManager.class)).size();
  }
}
