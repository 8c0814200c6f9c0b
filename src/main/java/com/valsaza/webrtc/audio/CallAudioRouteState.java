/*
 * Turns raw route readings into the map sent to Dart, keyed selectedDeviceId, availableDeviceIds
 * and active. Ids other than speaker, earpiece, bluetooth and headset, null included, are dropped,
 * and duplicates collapse in first-seen order.
 */
package com.valsaza.webrtc.audio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CallAudioRouteState {
  private CallAudioRouteState() {}

  private static boolean known(String id) {
    return "speaker".equals(id)
        || "earpiece".equals(id)
        || "bluetooth".equals(id)
        || "headset".equals(id);
  }

  public static Map<String, Object> snapshot(
      boolean routeActive,
      boolean communicationDeviceSupported,
      String communicationDeviceId,
      String preferredFallbackId,
      boolean speakerOn,
      boolean bluetoothOn,
      boolean headsetOn,
      List<String> reportedAvailableIds) {
    Set<String> available = new LinkedHashSet<>();
    for (String id : reportedAvailableIds) {
      if (known(id)) {
        available.add(id);
      }
    }

    String active = null;
    // With the route inactive the selection stays null whatever the flags say. Otherwise the
    // legacy flags are tried in the order bluetooth, speaker, headset, earpiece.
    if (routeActive) {
      if (communicationDeviceSupported) {
        // Use the platform's communication device when it is a known id.
        if (known(communicationDeviceId)) {
          active = communicationDeviceId;
        }
      } else if (speakerOn && bluetoothOn) {
        active = null;
      } else if (bluetoothOn) {
        active = "bluetooth";
      } else if (speakerOn) {
        active = "speaker";
      } else if (headsetOn) {
        // A wired headset counts only when the switch manager also selected it.
        if ("headset".equals(preferredFallbackId)) {
          active = "headset";
        }
      } else if (available.contains("earpiece")) {
        active = "earpiece";
      }
    }
    // The selection is always listed as available. For example, bluetoothOn with reported ids
    // [speaker] gives [speaker, bluetooth].
    if (active != null) {
      available.add(active);
    }

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("selectedDeviceId", active);
    result.put("availableDeviceIds", new ArrayList<>(available));
    result.put("active", routeActive);
    return result;
  }
}
