/*
 * Plays MainActivity's smaller channels through DartHost, either as calls or as raw "CHANNEL
 * METHOD json" lines, and checks replies and activity state. The tests cover locale, SDK versions,
 * legacy photo reads, the Android ID, notification-delivery claims, installation history and
 * proof, the call-volume session, and a replaced engine. Some tests also go beneath the channel:
 * the claim check calls NotificationDedupStore directly, and the oversize test writes to
 * UpgradeEvidenceStore's file. Each test builds its own DartHost, so stored claims, evidence and
 * volume sessions do not carry over between tests.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.media.AudioManager;

import com.fenvatra.app.start.DartHost;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.NotificationDedupStore;
import unnamed.UpgradeEvidenceStore;

/** MainActivity's small channels (jobs 3-9), played as Dart would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityChannelsTest {
  private static final String HISTORY = "com.chatsmi.app/installation_history";
  private static final String VOLUME = "com.fenvatra.call_volume_keys";

  @Test
  public void appLocaleChangesTheActivityLocale() throws Exception {
    DartHost host = new DartHost();
    // A raw host line made of channel, method and JSON arguments, dispatched as one Dart call.
    host.run("com.chatsmi.app/app_locale setAppLocale {\"languageCode\":\"fr\",\"countryCode\":\"CA\"}");
    // languageCode fr with countryCode CA must become the activity's first configured locale,
    // which equals Locale.CANADA_FRENCH.
    assertEquals(Locale.CANADA_FRENCH, host.activity().getResources().getConfiguration().getLocales().get(0));
  }

  @Test
  public void sdkVersions() {
    DartHost host = new DartHost();
    // These are the values this Robolectric environment reports; the reply maps both keys to ints.
    assertEquals(Map.of("sdkInt", 35, "targetSdkVersion", 34),
        host.call("com.chatsmi.app/notification_permission", "getSdkVersions", null).value);
  }

  @Test
  public void legacyReadOnlyForOldTargetsOnAndroid13() {
    DartHost host = new DartHost();
    assertEquals(false, host.call("com.chatsmi.app/photo_library_access", "requiresLegacyRead", null).value);
    // Only the target SDK changes between the two calls, and lowering it to 32 turns the answer
    // from false to true.
    host.activity().getApplicationInfo().targetSdkVersion = 32;
    assertEquals(true, host.call("com.chatsmi.app/photo_library_access", "requiresLegacyRead", null).value);
  }

  @Test
  public void androidId() throws Exception {
    DartHost host = new DartHost();
    // Sets the value the platform will report, so the channel's reply can be compared against it.
    host.run("@androidId 9774d56d682e549c");
    assertEquals("9774d56d682e549c", host.call("com.chatsmi.app/device_identity", "getAndroidId", null).value);
  }

  @Test
  public void notificationDeliveryClaimsAKeyOnce() {
    DartHost host = new DartHost();
    String channel = "com.chatsmi.app/notification_delivery";
    Map<String, Object> key = Map.of("key", "recv1:msg1");
    // The first claim of a key wins and the second is refused, so one delivery key is shown at
    // most once.
    assertEquals(true, host.call(channel, "claim", key).value);
    assertEquals(false, host.call(channel, "claim", key).value);
    // The messaging service shares the claims.
    assertFalse(NotificationDedupStore.claim(host.app, "recv1:msg1"));
    // release frees the key, so it can be claimed again.
    host.call(channel, "release", key);
    assertEquals(true, host.call(channel, "claim", key).value);
    // An empty key is refused with an error code, not a boolean.
    assertEquals("invalid_notification_key", host.call(channel, "claim", Map.of("key", "")).errorCode);
  }

  @Test
  public void installationHistoryIsCapturedOnceAndProofStaysStable() throws Exception {
    DartHost host = new DartHost();
    // No proof before evidence exists.
    assertEquals("installation_storage", host.call(HISTORY, "getInstallationProof", null).errorCode);
    Object first = evidence("legacy", "u1");
    // The capture call replies with the stored evidence.
    assertEquals(first, host.call(HISTORY, "captureHistoryMigrationEvidence", first).value);
    // A second capture with other evidence still gets the first back, so the first capture is
    // kept.
    assertEquals(first, host.call(HISTORY, "captureHistoryMigrationEvidence", evidence("fresh", "u2")).value);
    Map<?, ?> completed = (Map<?, ?>) host.call(HISTORY, "completeHistoryMigration", Map.of("userID", "u1")).value;
    assertEquals(Arrays.asList("u1"), completed.get("completedUsers"));
    // u2 was not among the first evidence's eligibleUsers, so completing for u2 fails.
    assertEquals("installation_storage",
        host.call(HISTORY, "completeHistoryMigration", Map.of("userID", "u2")).errorCode);
    Map<?, ?> proof = (Map<?, ?>) host.call(HISTORY, "getInstallationProof", null).value;
    // The secret is 64 lowercase hex characters, and a second request must return the same proof.
    assertTrue(((String) proof.get("installationSecret")).matches("[a-f0-9]{64}"));
    assertEquals(proof, host.call(HISTORY, "getInstallationProof", null).value);
  }

  @Test
  public void invalidOrOversizedEvidenceIsRefused() throws Exception {
    DartHost host = new DartHost();
    @SuppressWarnings("unchecked")
    Map<String, Object> wrongVersion = (Map<String, Object>) evidence("legacy", "u1");
    wrongVersion.put("version", 2);
    assertEquals("installation_storage",
        host.call(HISTORY, "captureHistoryMigrationEvidence", wrongVersion).errorCode);
    // The refused capture stored nothing, so the read returns null.
    assertNull(host.call(HISTORY, "getHistoryMigrationEvidence", null).value);
    try (FileOutputStream out = new FileOutputStream(UpgradeEvidenceStore.evidenceFile(host.app).getBaseFile())) {
      // Writes 70,000 bytes straight to the base file; reading it back must fail instead of
      // parsing it.
      out.write(new byte[70_000]);
    }
    assertEquals("installation_storage", host.call(HISTORY, "getHistoryMigrationEvidence", null).errorCode);
  }

  @Test
  public void callVolumeKeysControlTheCallStreamDuringASession() {
    DartHost host = new DartHost();
    // The stream from before any session, which end must put back.
    int before = host.activity().getVolumeControlStream();
    host.call(VOLUME, "begin", Map.of("sessionId", "call-1"));
    assertEquals(AudioManager.STREAM_VOICE_CALL, host.activity().getVolumeControlStream());
    host.call(VOLUME, "end", Map.of("sessionId", "call-1"));
    assertEquals(before, host.activity().getVolumeControlStream());
  }

  @Test
  public void aNewerVolumeSessionTakesOverAndAStaleEndLeavesIt() {
    DartHost host = new DartHost();
    int before = host.activity().getVolumeControlStream();
    host.call(VOLUME, "begin", Map.of("sessionId", "a"));
    host.call(VOLUME, "begin", Map.of("sessionId", "b"));
    // Ending a session that was replaced does not touch the stream that the newer session holds.
    host.call(VOLUME, "end", Map.of("sessionId", "a"));
    assertEquals(AudioManager.STREAM_VOICE_CALL, host.activity().getVolumeControlStream());
    // The slot was taken once, so b's end puts back the stream from before a.
    host.call(VOLUME, "end", Map.of("sessionId", "b"));
    assertEquals(before, host.activity().getVolumeControlStream());
    // A session id of just a space is refused as invalid_session.
    assertEquals("invalid_session", host.call(VOLUME, "begin", Map.of("sessionId", " ")).errorCode);
  }

  @Test
  public void aReplacedEngineGetsFalse() throws Exception {
    DartHost host = new DartHost();
    host.run("@overlay on");
    // The Dart side stays on the first engine; restart configures a second one.
    host.restart();
    assertEquals(false, host.call("com.chatsmi.app/message_bubble", "isOverlayPermissionGranted", null).value);
    assertEquals(false, host.call("com.chatsmi.app/launcher_badge", "setCount", Map.of("count", 2)).value);
    // The refused setCount posted no badge.
    assertEquals(0, shadowOf(host.app.getSystemService(NotificationManager.class)).size());
  }

  /**
   * Builds version-1 evidence naming one eligible user and no completed ones, in the form that
   * capture accepts.
   */
  private static Object evidence(String kind, String user) throws Exception {
    return DartHost.fromJson("{\"version\":1,\"kind\":\"" + kind + "\",\"eligibleUsers\":[\"" + user
        + "\"],\"completedUsers\":[],\"apiAddr\":\"https://api\",\"chatAddr\":\"wss://chat\"}");
  }
}
