/*
 * Drives the launcher badge, window and app update channels through DartHost just as Dart would,
 * then checks the results in Robolectric's shadows. The badge tests look up one notification under
 * the tag launcher_badge and id 7301: a repeated count leaves it untouched, force reposts it, and
 * a count of 0 removes it. Host lines such as @swipe, @message and @file set up the platform state
 * before a call. The window test reads the keep-screen-on bit, and the update tests read the
 * activity line that DartHost prints.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.view.WindowManager;

import com.fenvatra.app.start.DartHost;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** The launcher badge, window and app update channels (jobs 1, 10, 11). */
@RunWith(RobolectricTestRunner.class)
public class BadgeWindowUpdateTest {
  private static final String BADGE = "com.chatsmi.app/launcher_badge";

  @Test
  public void badgeNotificationCarriesTheLastCount() {
    DartHost host = new DartHost();
    host.call(BADGE, "setCount", Map.of("count", 3));
    host.call(BADGE, "setCount", Map.of("count", 5));
    // Only the latest count is shown: the second setCount replaces the first in one notification.
    assertEquals(5, notifications(host).getNotification("launcher_badge", 7301).number);
    host.call(BADGE, "setCount", Map.of("count", 0));
    // A count of 0 removes the badge notification rather than showing zero.
    assertEquals(0, notifications(host).size());
  }

  @Test
  public void badgeIsRepostedOnlyWhenForcedOrOutOfLine() throws Exception {
    DartHost host = new DartHost();
    ShadowNotificationManager notifications = notifications(host);
    host.call(BADGE, "setCount", Map.of("count", 5));
    Notification shown = notifications.getNotification("launcher_badge", 7301);
    host.call(BADGE, "setCount", Map.of("count", 5));
    // assertSame proves that an unchanged count keeps the same Notification object instead of
    // posting it again.
    assertSame(shown, notifications.getNotification("launcher_badge", 7301));
    host.call(BADGE, "setCount", Map.of("count", 5, "force", true));
    // force reposts even at the same count, so the stored object changes.
    assertNotSame(shown, notifications.getNotification("launcher_badge", 7301));
    // Swiped away, then reconciled; clearAlerts takes the message and leaves the badge.
    host.run("@swipe launcher_badge 7301");
    host.run("@message 42");
    host.call(BADGE, "reconcile", null);
    host.call(BADGE, "clearAlerts", null);
    // After reconcile brings the badge back, clearAlerts removes the message, leaving just the one
    // badge notification with its count of 5.
    assertEquals(1, notifications.size());
    assertEquals(5, notifications.getNotification("launcher_badge", 7301).number);
    // Without the right to post notifications the badge is not available.
    notifications.setNotificationsEnabled(false);
    // With notifications disabled, setCount replies false instead of posting.
    assertEquals(false, host.call(BADGE, "setCount", Map.of("count", 1)).value);
  }

  @Test
  public void keepScreenOnFlipsTheWindowFlag() {
    DartHost host = new DartHost();
    host.call("com.chatsmi.app/window", "setKeepScreenOn", Map.of("enabled", true));
    // Masking with the flag isolates that one bit from any other window flags.
    assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    host.call("com.chatsmi.app/window", "setKeepScreenOn", Map.of("enabled", false));
    assertEquals(0,
        host.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Test
  public void installApkHandsTheFileToTheInstaller() throws Exception {
    DartHost host = new DartHost();
    // Puts update.apk with the contents PK-bytes under the app's files directory, where installApk
    // looks for it.
    host.run("@file update.apk PK-bytes");
    host.call("com.chatsmi.app/app_update", "installApk",
        Map.of("path", new File(host.app.getFilesDir(), "update.apk").getPath()));
    String uri = "content://com.fenvatra.app.update_provider/files/update.apk";
    // The last printed line records the VIEW intent: a content URI from the update provider and
    // the package-archive type, not a raw file path.
    assertEquals("activity android.intent.action.VIEW " + uri
        + " application/vnd.android.package-archive flags=0x1", host.lines.get(host.lines.size() - 1));
    // Reading the URI back through the ContentResolver shows the provider serves the same bytes
    // that were written.
    try (InputStream input = host.app.getContentResolver().openInputStream(Uri.parse(uri))) {
      assertEquals("PK-bytes", new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void installApkWithoutAFileIsAnError() {
    DartHost host = new DartHost();
    assertEquals("file_not_found", host.call("com.chatsmi.app/app_update", "installApk",
        Map.of("path", new File(host.app.getFilesDir(), "missing.apk").getPath())).errorCode);
    // A call with no path at all fails as invalid_path, which is a different error from a path to
    // a missing file.
    assertEquals("invalid_path", host.call("com.chatsmi.app/app_update", "installApk", Map.of()).errorCode);
    // Neither failing call starts an activity.
    assertNull(host.shadowApp.getNextStartedActivity());
  }

  private static ShadowNotificationManager notifications(DartHost host) {
    return shadowOf(host.app.getSystemService(NotificationManager.class));
  }
}
