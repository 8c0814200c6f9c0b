/*
 * Intercepts incoming Firebase message intents before the Flutter messaging plugin handles them.
 * For notification messages that arrive while the app is not in the foreground, it builds a
 * delivery key from the message data and claims it in the shared dedup store, the same store
 * MainActivity exposes to Dart for claim and release. A successful claim lets the original intent
 * through unchanged. A refused claim forwards a flag-overridden copy instead. If the parent
 * handler throws after a successful claim, the key is released so a later delivery can still claim
 * it.
 */
package com.fenvatra.app;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.NotificationDedupStore;
import unnamed.NotificationPayloadBuilder;

/** Suppresses the native notification display for messages whose delivery key was already claimed. */
public class ChatsmiFirebaseMessagingService extends FlutterFirebaseMessagingService {
  /**
   * A locked keyguard counts as background even when the process is foreground. Otherwise this
   * process is found by pid and counts as foreground only at IMPORTANCE_FOREGROUND. A missing
   * manager, a null list or no matching entry all count as background, which keeps deduplication
   * active.
   */
  public final boolean isAppInForeground() {
    KeyguardManager keyguard =
        (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    if (keyguard != null && keyguard.isKeyguardLocked()) return false;
    ActivityManager ams = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    if (ams == null || ams.getRunningAppProcesses() == null) return false;
    for (ActivityManager.RunningAppProcessInfo proc : ams.getRunningAppProcesses()) {
      if (proc.pid == android.os.Process.myPid()) {
        return proc.importance
            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
      }
    }
    return false;
  }

  @Override
  public void handleIntent(Intent intent) {
    String key = null;
    boolean claimed = false;
    try {
      // Any other action, or an intent with no extras, skips deduplication and goes straight to
      // the parent handler.
      if (intent.getExtras() != null
          && ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
              || "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT".equals(intent.getAction()))) {
        final RemoteMessage remoteMessage = new RemoteMessage(intent.getExtras());
        // Only notification messages received while the app is not in the foreground are deduplicated.
        if (remoteMessage.getNotification() != null && !isAppInForeground()) {
          // Starts from the flat data map, so nested keys merged below overwrite top-level keys of
          // the same name.
          final Map<String, Object> payload = new HashMap<>(remoteMessage.getData());
          // Merge keys from nested JSON payload fields.
          for (final String jsonKey : new String[] {"ex", "data", "payload", "extra"}) {
            final Object rawPayload = remoteMessage.getData().get(jsonKey);
            if (!(rawPayload instanceof String)) continue;
            final String json = (String) rawPayload;
            // Only strings starting with a brace are parsed; malformed JSON is skipped so one bad
            // field does not block the others.
            if (!json.startsWith("{")) continue;
            try {
              final JSONObject nested = new JSONObject(json);
              for (final Iterator<String> it = nested.keys(); it.hasNext(); ) {
                final String nestedKey = it.next();
                payload.put(nestedKey, nested.get(nestedKey));
              }
            } catch (JSONException ignored) {}
          }
          // recvID is restored from the top-level data after the merge, so a nested field of the
          // same name cannot replace it.
          if (remoteMessage.getData().containsKey("recvID")) {
            payload.put("recvID", remoteMessage.getData().get("recvID"));
          }
          // A null key leaves claimed false and the intent passes through untouched.
          key = NotificationPayloadBuilder.buildKey(payload);
          if (key != null) {
            claimed = NotificationDedupStore.claim(this, key);
            if (!claimed) {
              Log.d("ChatsmiNotification", "native duplicate suppressed");
              // Forward the message with the notification display flags cleared.
              final Intent duplicate = new Intent(intent);
              duplicate.putExtra("gcm.n.e", "0");
              duplicate.putExtra("gcm.notification.e", "0");
              super.handleIntent(duplicate);
              return;
            }
          }
        }
      }
      super.handleIntent(intent);
    } catch (RuntimeException exception) {
      // Only a successful claim is released, and the exception is rethrown unchanged; a failure in
      // the duplicate path leaves nothing to release.
      if (claimed) NotificationDedupStore.release(this, key);
      throw exception;
    }
  }
}
