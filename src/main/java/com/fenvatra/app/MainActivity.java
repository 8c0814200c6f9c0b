/*
 * Hosts the Flutter UI and, on each engine configuration, wires method channels for launcher
 * badge, message bubble, locale, SDK queries, photo read compatibility, device ID, notification
 * dedup, installation history and call volume keys. Configure, engine clean-up and onDestroy all
 * first release the volume key binding, window handler and updater, so reconfiguring replaces
 * those helpers rather than stacking them. Badge and bubble calls are checked against
 * EngineRegistry, and a stale engine gets false instead of acting. Bubble actions reach
 * MsgBubbleService as intents carrying the current engine generation, and startBubble waits for
 * the service's reply with a three-second fallback.
 */
package com.fenvatra.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppUpdater;
import unnamed.EngineRegistry;
import unnamed.LauncherBadgeManager;
import unnamed.NotificationDedupStore;
import unnamed.UpgradeEvidenceStore;
import unnamed.WindowChannelHandler;

public class MainActivity extends FlutterFragmentActivity {
  /**
   * Kept so releaseVolumeKeys can detach its handler; null before configuration and after release.
   */
  public MethodChannel volumeKeyChannel;
  /**
   * Owned by the current engine configuration; releaseAppUpdater disposes it and nulls the field.
   */
  public AppUpdater appUpdater;
  public WindowChannelHandler windowChannelHandler;
  /**
   * The volume-key binder starts with token 0; acquiring saves the activity's volume control stream
   * as the token and makes the keys control the call stream, release puts the saved stream back.
   */
  public final ScopedLease volumeKeyBinder =
      new ScopedLease(
          new ScopedLease.Host() {
            @Override public int acquireSlot() {
              int previous = MainActivity.this.getVolumeControlStream();
              MainActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
              return previous;
            }
            @Override public void releaseSlot(int token) { MainActivity.this.setVolumeControlStream(token); }
          },
          0);

  /**
   * Static, so the callback registered with EngineRegistry needs only the application context and
   * does not reach the activity.
   */
  public static void startBubbleService(Context context) {
    MsgBubbleService.startBubbleService(context);
  }

  /**
   * Helpers are released before the parent cleans up the engine, while their messenger is still
   * attached.
   */
  @Override
  public void cleanUpFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    releaseVolumeKeys();
    releaseWindowChannelHandler();
    releaseAppUpdater();
    super.cleanUpFlutterEngine(flutterEngine);
  }

  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    // Releasing first covers a repeated configure on the same activity: the previous handler,
    // updater and volume binding are dropped before the fields are replaced.
    releaseVolumeKeys();
    releaseWindowChannelHandler();
    releaseAppUpdater();
    super.configureFlutterEngine(flutterEngine);
    windowChannelHandler = new WindowChannelHandler(getWindow().getDecorView(),
        getWindowManager(), flutterEngine.getDartExecutor().getBinaryMessenger());
    appUpdater = new AppUpdater(this, flutterEngine.getDartExecutor().getBinaryMessenger());
    // The callback captures the application context rather than the activity.
    Context applicationContext = getApplicationContext();
    EngineRegistry.register(flutterEngine, () -> startBubbleService(applicationContext));

    // One badge manager per configuration, shared by every call on the badge channel.
    LauncherBadgeManager launcherBadgeManager =
        new LauncherBadgeManager(applicationContext);
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/launcher_badge")
        .setMethodCallHandler(
            (call, result) -> handleLauncherBadge(
                flutterEngine, launcherBadgeManager, call, result));

    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/message_bubble")
        .setMethodCallHandler(
            (call, result) -> {
              // A call arriving from an engine that is no longer current answers false without
              // touching the bubble.
              if (!EngineRegistry.isCurrent(flutterEngine)) {
                result.success(false);
                return;
              }
              handleBubbleCall(call, result);
            });
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/app_locale")
        .setMethodCallHandler(this::handleAppLocale);
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/notification_permission")
        .setMethodCallHandler(this::handleSdkVersions);
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/photo_library_access")
        .setMethodCallHandler(this::handleLegacyReadCheck);
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/device_identity")
        .setMethodCallHandler(this::handleAndroidId);
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/notification_delivery")
        .setMethodCallHandler(this::handleNotificationDelivery);
    new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            "com.chatsmi.app/installation_history")
        .setMethodCallHandler(this::handleInstallationHistory);

    // Unlike the other channels it is kept in a field, so its handler can be cleared on release.
    volumeKeyChannel = new MethodChannel(
        flutterEngine.getDartExecutor().getBinaryMessenger(), "com.fenvatra.call_volume_keys");
    volumeKeyChannel.setMethodCallHandler(this::handleVolumeKeyCall);
  }

  @Override
  public void onDestroy() {
    // Each helper release checks for null, so repeating it after cleanUpFlutterEngine does nothing
    // more for the handler and updater.
    releaseVolumeKeys();
    releaseWindowChannelHandler();
    releaseAppUpdater();
    super.onDestroy();
  }

  public final boolean hasOverlayPermission() {
    return Settings.canDrawOverlays(this);
  }

  /**
   * Static, with engine and manager passed in, so each handler checks the engine it was registered
   * for rather than whatever is current on the activity.
   */
  public static void handleLauncherBadge(
      @NonNull FlutterEngine flutterEngine,
      @NonNull LauncherBadgeManager launcherBadgeManager,
      @NonNull MethodCall call,
      @NonNull MethodChannel.Result result) {
    // A stale engine or an unavailable badge manager leaves the badge untouched.
    if (!EngineRegistry.isCurrent(flutterEngine)
        || !launcherBadgeManager.isAvailable()) {
      result.success(false);
      return;
    }
    try {
      switch (call.method) {
        case "setCount":
          // A missing count becomes 0, and force is true only for an explicit Boolean true; for
          // example {count: 5} sets 5 without force.
          Number count = call.argument("count");
          launcherBadgeManager.setCount(
              count == null ? 0 : count.intValue(),
              Boolean.TRUE.equals(call.argument("force")));
          break;
        case "reconcile":
          launcherBadgeManager.reconcile();
          break;
        case "clearAlerts":
          launcherBadgeManager.clearAlerts();
          break;
        default:
          result.notImplemented();
          return;
      }
      // Reached only after a known method ran without throwing; unknown methods have already
      // answered notImplemented.
      result.success(true);
    } catch (RuntimeException exception) {
      // Any runtime failure in the manager is reported as a channel error with a fixed message.
      result.error(
          "launcher_badge", "Cannot synchronize notification badge", null);
    }
  }

  private void handleSdkVersions(
      @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!"getSdkVersions".equals(call.method)) {
      result.notImplemented();
      return;
    }
    // Answers a map such as {sdkInt: 33, targetSdkVersion: 31}, letting Dart compare device and
    // target levels itself.
    Map<String, Integer> versions = new HashMap<>();
    versions.put("sdkInt", Build.VERSION.SDK_INT);
    versions.put("targetSdkVersion", getApplicationInfo().targetSdkVersion);
    result.success(versions);
  }

  /**
   * Example: an Android 14 device with target 31 gives true; target 33, or an Android 12 device,
   * gives false.
   */
  private void handleLegacyReadCheck(
      @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!"requiresLegacyRead".equals(call.method)) {
      result.notImplemented();
      return;
    }
    // True when running on Android 13+ while targeting an older SDK.
    result.success(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU);
  }

  private void handleAndroidId(
      @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!"getAndroidId".equals(call.method)) {
      result.notImplemented();
      return;
    }
    // The value is passed through as read, with no caching or transformation, and may be null.
    result.success(Settings.Secure.getString(
        getContentResolver(), Settings.Secure.ANDROID_ID));
  }

  /**
   * The key is validated before the method name, so an unknown method with a bad key gets
   * invalid_notification_key rather than notImplemented.
   */
  private void handleNotificationDelivery(
      @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    String key = call.argument("key");
    if (key == null || key.isEmpty() || key.length() > 4096) {
      result.error("invalid_notification_key", "Invalid delivery key", null);
      return;
    }
    if ("claim".equals(call.method)) {
      // Claims into the same store the messaging service uses, and returns the store's answer
      // unchanged.
      result.success(
          NotificationDedupStore.claim(getApplicationContext(), key));
    } else if ("release".equals(call.method)) {
      NotificationDedupStore.release(getApplicationContext(), key);
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  /**
   * call.arguments is cast to a map unchecked; a non-map argument throws ClassCastException, which
   * the catch below turns into an installation_storage error.
   */
  @SuppressWarnings("unchecked")
  private void handleInstallationHistory(
      @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    try {
      if ("getHistoryMigrationEvidence".equals(call.method)) {
        result.success(UpgradeEvidenceStore.readEvidence(getApplicationContext()));
      } else if ("captureHistoryMigrationEvidence".equals(call.method)) {
        result.success(UpgradeEvidenceStore.ensureEvidence(
            getApplicationContext(), (Map<String, Object>) call.arguments));
      } else if ("completeHistoryMigration".equals(call.method)) {
        result.success(UpgradeEvidenceStore.markUserCompleted(
            getApplicationContext(), call.argument("userID")));
      } else if ("getInstallationProof".equals(call.method)) {
        result.success(UpgradeEvidenceStore.ensureInstallationProof(getApplicationContext()));
      } else {
        result.notImplemented();
      }
    } catch (Exception exception) {
      // Every failure, checked or runtime, maps to one error code and message; the underlying
      // cause is not passed to Dart.
      result.error(
          "installation_storage",
          "Cannot read installation credentials or upgrade evidence", null);
    }
  }

  /**
   * Every branch answers before returning except startBubble, which may reply later on the main
   * looper.
   */
  public final void handleBubbleCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "showMessageAlert":
        result.success(showMessageAlert());
        break;
      case "isBubbleRunning":
        result.success(MsgBubbleService.isBubbleShowing());
        break;
      case "startBubble":
        startBubble(result);
        break;
      case "stopBubble":
        // Reports true once stopService has been called, whether or not the service was running.
        stopService(new Intent(this, MsgBubbleService.class));
        result.success(true);
        break;
      case "moveTaskToBackground":
        // The && chain short-circuits, so moveTaskToBack(true) runs only when overlay permission
        // is held and a bubble is showing; otherwise the answer is false.
        boolean movedToBackground =
            hasOverlayPermission()
                && MsgBubbleService.isBubbleShowing()
                && moveTaskToBack(true);
        Log.d(
            "MsgBubbleService",
            "root back movedToBackground=" + movedToBackground);
        result.success(movedToBackground);
        break;
      case "updateUnreadCount":
        Number count = call.argument("count");
        // A missing count becomes 0; updateUnreadCount also clamps negatives.
        result.success(updateUnreadCount(count == null ? 0 : count.intValue()));
        break;
      case "isOverlayPermissionGranted":
        result.success(hasOverlayPermission());
        break;
      case "openOverlaySettings":
        result.success(openOverlaySettings());
        break;
      case "isIgnoringBatteryOptimizations":
        result.success(isBatteryOptimizationIgnored());
        break;
      case "requestIgnoreBatteryOptimizations":
        result.success(requestBatteryOptimizationExemption());
        break;
      case "openAppDetailsSettings":
        result.success(openAppDetails());
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  public final boolean isBatteryOptimizationIgnored() {
    PowerManager powerManager = getSystemService(PowerManager.class);
    return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * Each settings opener targets this package through a package URI and reports false if the
   * activity could not be started.
   */
  public final boolean openOverlaySettings() {
    return startActivityIfPossible(
        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
  }

  public final boolean requestBatteryOptimizationExemption() {
    return startActivityIfPossible(
        new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getPackageName())));
  }

  public final boolean openAppDetails() {
    return startActivityIfPossible(
        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
  }

  /**
   * Runtime failures such as ActivityNotFoundException or SecurityException are swallowed, so
   * channel callers always get a plain boolean.
   */
  public final boolean startActivityIfPossible(Intent intent) {
    try {
      startActivity(intent);
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Nothing is sent when no bubble is showing; otherwise the intent carries the current engine
   * generation to the service.
   */
  public final boolean showMessageAlert() {
    if (!MsgBubbleService.isBubbleShowing()) return false;
    Intent intent = new Intent(this, MsgBubbleService.class);
    intent.setAction("com.chatsmi.app.message_bubble.SHOW_MESSAGE_ALERT");
    intent.putExtra(
        "engine_generation",
        EngineRegistry.currentGeneration());
    try {
      // A refused service start throws a runtime exception, which becomes false here.
      startService(intent);
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  public final boolean updateUnreadCount(int count) {
    if (!MsgBubbleService.isBubbleShowing()) return false;
    Intent intent = new Intent(this, MsgBubbleService.class);
    intent.setAction("com.chatsmi.app.message_bubble.UPDATE_UNREAD");
    intent.putExtra(
        "engine_generation",
        EngineRegistry.currentGeneration());
    // Negative counts are clamped, so -3 is sent as 0.
    intent.putExtra("unread_count", Math.max(0, count));
    try {
      startService(intent);
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Replies exactly once: from the service's ResultReceiver, from the three-second fallback
   * reading the current bubble state, or with false if starting the service throws. Without
   * overlay permission it answers false at once and sends nothing.
   */
  public final void startBubble(@NonNull MethodChannel.Result result) {
    if (!hasOverlayPermission()) {
      result.success(false);
      return;
    }

    // Both the receiver callback and the fallback run on the main looper, the thread
    // MethodChannel.Result replies are expected on.
    final Handler handler = new Handler(Looper.getMainLooper());
    final AtomicBoolean replied = new AtomicBoolean(false);
    final ResultReceiver receiver =
        new ResultReceiver(handler) {
          @Override
          public void onReceiveResult(int resultCode, Bundle resultData) {
            deliverStartResult(MainActivity.this, result, replied,
                resultCode == 1);
          }
        };
    try {
      final Intent intent = new Intent(this, MsgBubbleService.class);
      intent.setAction("com.chatsmi.app.message_bubble.START");
      intent.putExtra(
          "engine_generation",
          EngineRegistry.currentGeneration());
      intent.putExtra("start_result_receiver", receiver);
      // From Android 8 the foreground-service start is used; older versions use a plain start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        startForegroundService(intent);
      } else {
        startService(intent);
      }
      // Fall back to the current bubble state if the service does not report back in time.
      handler.postDelayed(() -> replyBubbleStatus(result, replied), 3_000);
    } catch (RuntimeException ignored) {
      // The fallback is never posted on this path, so this false is the only reply.
      replyOnce(result, replied, false);
    }
  }

  private void replyBubbleStatus(
      @NonNull MethodChannel.Result result, @NonNull AtomicBoolean replied) {
    replyOnce(result, replied, MsgBubbleService.isBubbleShowing());
  }

  /**
   * compareAndSet lets only the first caller reply. For example, if the service answers at one
   * second, the three-second fallback finds the flag set and sends nothing.
   */
  public final void replyOnce(
      @NonNull MethodChannel.Result result, @NonNull AtomicBoolean replied, boolean value) {
    if (replied.compareAndSet(false, true)) result.success(value);
  }

  /**
   * Called from the anonymous ResultReceiver; resultCode 1 arrives here as running true, and any
   * other code as false.
   */
  public static void deliverStartResult(
      @NonNull MainActivity activity,
      @NonNull MethodChannel.Result result,
      @NonNull AtomicBoolean replied,
      boolean running) {
    activity.replyOnce(result, replied, running);
  }

  /**
   * The handler is cleared first so further Dart calls stop arriving, then the binder is released,
   * which restores the saved volume stream per the binder's own contract.
   */
  public final void releaseVolumeKeys() {
    if (volumeKeyChannel != null) {
      volumeKeyChannel.setMethodCallHandler(null);
      volumeKeyChannel = null;
    }
    volumeKeyBinder.release();
  }

  public final void releaseWindowChannelHandler() {
    if (windowChannelHandler != null) {
      windowChannelHandler.release();
      windowChannelHandler = null;
    }
  }

  public final void releaseAppUpdater() {
    if (appUpdater != null) {
      appUpdater.dispose();
      appUpdater = null;
    }
  }

  /**
   * begin and end share validation: sessionId must be a String with non-blank content, so a blank
   * string or a number is rejected before the binder is touched.
   */
  public final void handleVolumeKeyCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    switch (call.method) {
      case "begin":
      case "end":
        Object value = call.argument("sessionId");
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
          result.error("invalid_session", "A nonempty sessionId is required", null);
          return;
        }
        try {
          if ("begin".equals(call.method)) {
            // begin passes the id to acquire and end passes it to releaseIfMatches; a runtime
            // failure from either becomes volume_key_binding_failed with the exception message.
            volumeKeyBinder.acquire((String) value);
          } else {
            volumeKeyBinder.releaseIfMatches((String) value);
          }
          result.success(null);
        } catch (RuntimeException exception) {
          result.error("volume_key_binding_failed", exception.getMessage(), null);
        }
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * Always answers true for setAppLocale, even when languageCode is missing and applyAppLocale
   * changes nothing.
   */
  public final void handleAppLocale(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    if (!"setAppLocale".equals(call.method)) {
      result.notImplemented();
      return;
    }
    applyAppLocale(call.argument("languageCode"), call.argument("countryCode"));
    result.success(true);
  }

  public final void applyAppLocale(@Nullable String languageCode, @Nullable String countryCode) {
    if (languageCode == null || languageCode.isEmpty()) return;
    // Any failure while building or applying the locale is ignored and earlier steps stay in
    // effect; if the application update throws, the default and activity locale are already
    // changed.
    try {
      // Example: pt with BR gives pt_BR; de with an empty or null country gives plain de.
      Locale locale =
          countryCode != null && !countryCode.isEmpty()
              ? new Locale(languageCode, countryCode)
              : new Locale(languageCode);
      // The JVM default, the activity resources and the application resources are updated in turn,
      // so strings read through either context use the new locale.
      Locale.setDefault(locale);
      Resources resources = getResources();
      Configuration configuration = resources.getConfiguration();
      configuration.setLocale(locale);
      resources.updateConfiguration(configuration, resources.getDisplayMetrics());

      Context applicationContext = getApplicationContext();
      Resources appResources = applicationContext.getResources();
      Configuration appConfiguration = appResources.getConfiguration();
      appConfiguration.setLocale(locale);
      appResources.updateConfiguration(appConfiguration, appResources.getDisplayMetrics());
    } catch (Exception ignored) {
    }
  }
}
