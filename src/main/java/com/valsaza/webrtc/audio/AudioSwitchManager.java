package com.valsaza.webrtc.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.twilio.audioswitch.AudioDevice;

import java.util.ArrayList;
import java.util.List;

/** Reads the call audio routes from the platform's AudioManager. */
public final class AudioSwitchManager {
  private final AudioManager audio;

  public AudioSwitchManager(Context context) {
    audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /** Wired and USB outputs are headsets; SCO, A2DP, hearing aid and BLE outputs are bluetooth. */
  private static AudioDevice route(AudioDeviceInfo device) {
    switch (device.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
        return new AudioDevice.Earpiece();
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
        return new AudioDevice.Speakerphone();
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_USB_DEVICE:
      case AudioDeviceInfo.TYPE_USB_ACCESSORY:
      case AudioDeviceInfo.TYPE_USB_HEADSET:
        return new AudioDevice.WiredHeadset();
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
      case AudioDeviceInfo.TYPE_HEARING_AID:
      case AudioDeviceInfo.TYPE_BLE_HEADSET:
      case AudioDeviceInfo.TYPE_BLE_SPEAKER:
        return new AudioDevice.BluetoothHeadset();
      default:
        // Other output types give null and are skipped by availableAudioDevices.
        return null;
    }
  }

  /** One route for each connected output of a known type. */
  public List<AudioDevice> availableAudioDevices() {
    List<AudioDevice> routes = new ArrayList<>();
    // Each output yields its own entry, so one headset seen as both SCO and A2DP appears twice.
    for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
      AudioDevice route = route(device);
      if (route != null) {
        routes.add(route);
      }
    }
    return routes;
  }

  /**
   * The communication device from S on. Without one, the legacy flags: SCO, then speakerphone, then
   * a connected headset, else the earpiece, as the platform routes call audio.
   */
  public AudioDevice selectedAudioDevice() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // getCommunicationDevice exists only from S on.
      AudioDeviceInfo device = audio.getCommunicationDevice();
      if (device != null) {
        // This is null when the device's type is not mapped in route.
        return route(device);
      }
    }
    if (audio.isBluetoothScoOn()) {
      return new AudioDevice.BluetoothHeadset();
    }
    if (audio.isSpeakerphoneOn()) {
      return new AudioDevice.Speakerphone();
    }
    // A wired headset is chosen only when neither SCO nor the speakerphone is on.
    for (AudioDevice route : availableAudioDevices()) {
      if (route instanceof AudioDevice.WiredHeadset) {
        return route;
      }
    }
    return new AudioDevice.Earpiece();
  }

  /** Call audio is routed only while the audio mode is a call mode. */
  public boolean isRoutingActive() {
    int mode = audio.getMode();
    // Modes such as MODE_NORMAL and MODE_RINGTONE count as not routing.
    return mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_IN_CALL;
  }
}
