/*
 * Describes the call audio route by combining what AudioSwitchManager reports with AudioManager
 * state, then normalises it through CallAudioRouteState. Dart can fetch one description with the
 * "snapshot" method call or listen on the event channel. onListen registers device callbacks plus,
 * from Android S, communication-device and mode listeners, or below S a SCO state receiver. Each
 * change calls onAudioDeviceChanged, which posts publishSnapshot to the main handler, and that
 * sends only when the map differs from the last one sent. onCancel tears down all observers, and
 * dispose does so once and detaches both channels.
 */
package com.valsaza.webrtc.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.twilio.audioswitch.AudioDevice;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Publishes the call audio route to Dart over a method channel and an event channel. */
public final class CallAudioRouteBridge implements EventChannel.StreamHandler {
  private final Context context;
  private final AudioManager audio;
  private final AudioSwitchManager manager;
  private final MethodChannel methods;
  private final EventChannel events;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Set only between onListen and onCancel; publishSnapshot sends nothing while it is null.
   */
  private EventChannel.EventSink sink;
  private AudioDeviceCallback deviceCallback;
  private BroadcastReceiver scoReceiver;
  /**
   * Undo action returned by ModernObservers.register. It is null below Android S and when no one
   * is listening.
   */
  private Runnable removeModernListeners;
  /**
   * Last map sent to the sink. It is cleared on cancel, so the next listener always receives a
   * first snapshot.
   */
  private Map<String, Object> lastSnapshot;
  private boolean disposed;

  public CallAudioRouteBridge(
      Context context, BinaryMessenger messenger, AudioSwitchManager manager) {
    this.context = context.getApplicationContext();
    // getSystemService may return null, so registerObservers and snapshot check audio before using
    // it.
    this.audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    this.manager = manager;
    methods = new MethodChannel(messenger, "com.fenvatra.call_audio_route");
    events = new EventChannel(messenger, "com.fenvatra.call_audio_route/events");
    methods.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
      if ("snapshot".equals(call.method)) {
        result.success(snapshot());
      } else {
        result.notImplemented();
      }
    });
    events.setStreamHandler(this);
  }

  /**
   * Any other route type maps to null, which CallAudioRouteState drops as unknown.
   */
  private static String deviceId(AudioDevice route) {
    if (route instanceof AudioDevice.Speakerphone) {
      return "speaker";
    }
    if (route instanceof AudioDevice.Earpiece) {
      return "earpiece";
    }
    if (route instanceof AudioDevice.BluetoothHeadset) {
      return "bluetooth";
    }
    if (route instanceof AudioDevice.WiredHeadset) {
      return "headset";
    }
    return null;
  }

  /**
   * Only output devices count. USB types are reported as headset, hearing aids and BLE outputs as
   * bluetooth, and unlisted types give null.
   */
  private static String deviceId(AudioDeviceInfo device) {
    if (device == null || !device.isSink()) {
      return null;
    }
    switch (device.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return "earpiece";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return "speaker";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
      case AudioDeviceInfo.TYPE_USB_HEADSET:
        return "headset";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      case AudioDeviceInfo.TYPE_HEARING_AID:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return "bluetooth";
      default:
        return null;
    }
  }

  /**
   * Callable from any thread. The work is posted so the sink is used only on the main looper.
   */
  public void onAudioDeviceChanged() {
    if (disposed) {
      return;
    }
    // Publish from the main handler.
    handler.post(this::publishSnapshot);
  }

  private void publishSnapshot() {
    if (disposed || sink == null) {
      return;
    }
    Map<String, Object> snapshot = snapshot();
    // Map.equals compares entry by entry, so the same ids in a different order in
    // availableDeviceIds count as a change and are sent again.
    if (snapshot.equals(lastSnapshot)) {
      return;
    }
    lastSnapshot = snapshot;
    sink.success(snapshot);
  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink eventSink) {
    if (disposed) {
      return;
    }
    // Clearing first keeps a repeated onListen from registering observers twice. It also resets
    // lastSnapshot, so the publish below always sends.
    onCancel(null);
    sink = eventSink;
    registerObservers();
    publishSnapshot();
  }

  @Override
  public void onCancel(Object arguments) {
    sink = null;
    lastSnapshot = null;
    // Drops pending publishSnapshot posts, along with any other messages on this handler, so no
    // snapshot reaches a sink after cancel.
    handler.removeCallbacksAndMessages(null);
    if (deviceCallback != null) {
      try {
        // A failed unregister is ignored and the field is cleared anyway, so cancel never throws.
        audio.unregisterAudioDeviceCallback(deviceCallback);
      } catch (RuntimeException ignored) {
      }
      deviceCallback = null;
    }
    if (scoReceiver != null) {
      try {
        context.unregisterReceiver(scoReceiver);
      } catch (RuntimeException ignored) {
      }
      scoReceiver = null;
    }
    if (removeModernListeners != null) {
      removeModernListeners.run();
      removeModernListeners = null;
    }
  }

  public void dispose() {
    if (disposed) {
      return;
    }
    disposed = true;
    // disposed is set before onCancel, so onListen and onAudioDeviceChanged return early from then
    // on.
    onCancel(null);
    methods.setMethodCallHandler(null);
    events.setStreamHandler(null);
  }

  private void registerObservers() {
    if (audio == null) {
      return;
    }
    AudioDeviceCallback callback = new AudioDeviceCallback() {
      @Override
      public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        onAudioDeviceChanged();
      }

      @Override
      public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        onAudioDeviceChanged();
      }
    };
    try {
      // Device callbacks are delivered on the main handler. If registration throws, deviceCallback
      // stays null and onCancel skips it.
      audio.registerAudioDeviceCallback(callback, handler);
      deviceCallback = callback;
    } catch (RuntimeException ignored) {
    }

    // From Android S the listeners in ModernObservers are used, and the early return leaves the
    // SCO receiver unregistered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      removeModernListeners = ModernObservers.register(
          audio, handler, this::onAudioDeviceChanged);
      return;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context unusedContext, Intent unusedIntent) {
        onAudioDeviceChanged();
      }
    };
    try {
      context.registerReceiver(
          receiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
      scoReceiver = receiver;
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * The manager's devices are listed first, then the platform's available communication devices,
   * then, when there is no communication device, wired and Bluetooth outputs. CallAudioRouteState
   * later removes duplicates and nulls.
   */
  private Map<String, Object> snapshot() {
    List<String> available = new ArrayList<>();
    AudioDeviceInfo communicationDevice = null;
    String selected = null;
    try {
      for (AudioDevice route : manager.availableAudioDevices()) {
        available.add(deviceId(route));
      }
      selected = deviceId(manager.selectedAudioDevice());
    } catch (RuntimeException ignored) {
      // Keep whatever was collected if the manager cannot be queried.
    }

    boolean routeActive = false;
    boolean speakerOn = false;
    boolean bluetoothOn = false;
    boolean headsetOn = false;

    if (audio != null) {
      try {
        int audioMode = audio.getMode();
        // The route is active only while not disposed, the manager is routing and the mode is
        // in-communication or in-call. For example, routing with MODE_NORMAL gives false.
        routeActive = !disposed
            && manager.isRoutingActive()
            && (audioMode == AudioManager.MODE_IN_COMMUNICATION
                || audioMode == AudioManager.MODE_IN_CALL);
      } catch (RuntimeException ignored) {
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        try {
          communicationDevice = audio.getCommunicationDevice();
        } catch (RuntimeException ignored) {
        }
        try {
          for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
            available.add(deviceId(device));
          }
        } catch (RuntimeException ignored) {
        }
      }
      // This branch also runs on Android S and later when getCommunicationDevice returned null or
      // threw.
      if (communicationDevice == null) {
        try {
          // Fall back to the legacy route flags and the wired and Bluetooth outputs.
          speakerOn = audio.isSpeakerphoneOn();
          bluetoothOn = audio.isBluetoothScoOn();
          headsetOn = audio.isWiredHeadsetOn();
          for (AudioDeviceInfo device : audio.getDevices(
              AudioManager.GET_DEVICES_OUTPUTS)) {
            String id = deviceId(device);
            // A wired or USB output sets headsetOn even when isWiredHeadsetOn reports false.
            if ("headset".equals(id)) {
              headsetOn = true;
            }
            // Speaker and earpiece outputs from this list are not added; those ids come only from
            // the manager or the available communication devices.
            if ("headset".equals(id) || "bluetooth".equals(id)) {
              available.add(id);
            }
          }
        } catch (RuntimeException exception) {
          // The route is reported inactive when its state cannot be read.
          routeActive = false;
        }
      }
    }

    // Whether a communication device exists is passed as the supported flag, so with none
    // CallAudioRouteState chooses from the legacy flags instead.
    return CallAudioRouteState.snapshot(
        routeActive,
        communicationDevice != null,
        deviceId(communicationDevice),
        selected,
        speakerOn,
        bluetoothOn,
        headsetOn,
        available);
  }

  /**
   * Registers listeners for communication-device and mode changes, both run through the handler.
   * It returns a Runnable that removes only the listeners that registered.
   */
  public static final class ModernObservers {
    public static Runnable register(
        AudioManager audio, Handler handler, Runnable onChange) {
      AudioManager.OnCommunicationDeviceChangedListener deviceListener =
          device -> onChange.run();
      AudioManager.OnModeChangedListener modeListener = mode -> onChange.run();

      boolean deviceRegistered = false;
      boolean modeRegistered = false;
      try {
        audio.addOnCommunicationDeviceChangedListener(handler::post, deviceListener);
        deviceRegistered = true;
      } catch (RuntimeException ignored) {
      }
      try {
        audio.addOnModeChangedListener(handler::post, modeListener);
        modeRegistered = true;
      } catch (RuntimeException ignored) {
      }

      // Copied into effectively final locals so the returned lambda can capture them.
      boolean unregisterDevice = deviceRegistered;
      boolean unregisterMode = modeRegistered;
      return () -> {
        if (unregisterDevice) {
          try {
            audio.removeOnCommunicationDeviceChangedListener(deviceListener);
          } catch (RuntimeException ignored) {
          }
        }
        if (unregisterMode) {
          try {
            audio.removeOnModeChangedListener(modeListener);
          } catch (RuntimeException ignored) {
          }
        }
      };
    }

    private ModernObservers() {}
  }
}
