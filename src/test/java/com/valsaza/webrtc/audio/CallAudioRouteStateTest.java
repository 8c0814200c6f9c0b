package com.valsaza.webrtc.audio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallAudioRouteStateTest {
  /**
   * snapshot takes speaker before bluetooth, but this helper takes bluetooth first; keep that
   * mapping when editing.
   */
  private static Object selected(boolean bluetooth, boolean speaker, boolean headset, String fallback, String... available) {
    return CallAudioRouteState.snapshot(true, false, null, fallback, speaker, bluetooth, headset, Arrays.asList(available))
        .get("selectedDeviceId");
  }

  @Test
  public void availabilityAndCommunicationDevice() {
    // Inactive: nothing selected; nulls, unknown ids and repeats dropped in first-seen order.
    Map<String, Object> idle = CallAudioRouteState.snapshot(false, true, "speaker", null, true, false, false,
        Arrays.asList("earpiece", null, "tv", "earpiece", "speaker"));
    assertEquals(Arrays.asList(null, Arrays.asList("earpiece", "speaker"), false),
        Arrays.asList(idle.get("selectedDeviceId"), idle.get("availableDeviceIds"), idle.get("active")));
    // A communication device that was read wins over the legacy flags and is appended when unreported.
    Map<String, Object> device = CallAudioRouteState.snapshot(true, true, "bluetooth", "headset", true, false, true,
        Arrays.asList("earpiece"));
    assertEquals("bluetooth", device.get("selectedDeviceId"));
    // An unreported device is added after the reported ids.
    assertEquals(Arrays.asList("earpiece", "bluetooth"), device.get("availableDeviceIds"));
    // An unknown communication device selects nothing, legacy flags notwithstanding.
    assertEquals(null, CallAudioRouteState.snapshot(true, true, "tv", null, true, false, false, List.of())
        .get("selectedDeviceId"));
  }

  @Test
  public void legacyFlagsOrder() {
    // Bluetooth and speaker together select nothing; each one alone beats a headset.
    assertEquals(null, selected(true, true, false, null, "earpiece"));
    assertEquals("bluetooth", selected(true, false, true, "headset", "earpiece"));
    assertEquals("speaker", selected(false, true, true, "headset", "earpiece"));
    // A headset counts only when the switch manager selected it, and never falls to the earpiece.
    assertEquals("headset", selected(false, false, true, "headset"));
    assertEquals(null, selected(false, false, true, "speaker", "earpiece"));
    // The earpiece is chosen only when it is reported available.
    assertEquals("earpiece", selected(false, false, false, null, "earpiece"));
    assertEquals(null, selected(false, false, false, null, "speaker"));
  }
}
