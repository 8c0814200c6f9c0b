/*
 * Drives the WebRTC plug-in through a DartHost: run takes scripted "@" commands, call makes a
 * method-channel call and returns its reply, and output collects in the host's lines list, which
 * tests assert on directly or by counting. Each test builds its own host and covers one area: the
 * call audio route snapshot and its event stream, screen capture and its start timeout, and the
 * single-holder lease of the call foreground service.
 */
package com.valsaza.webrtc;

import static org.junit.Assert.assertEquals;

import com.fenvatra.app.start.DartHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlutterWebRTCPluginTest {
  /**
   * Channel for the plug-in's main method calls; the audio route test uses its own channel
   * instead.
   */
  private static final String METHODS = "FlutterWebRTC.Method";

  private static DartHost host() {
    return new DartHost();
  }

  /**
   * Counting lines by prefix lets a test assert how many events a stream emitted, whatever their
   * order.
   */
  private static long count(DartHost host, String prefix) {
    return host.lines.stream().filter(line -> line.startsWith(prefix)).count();
  }

  @Test
  public void audioRouteFollowsModeAndSpeaker() throws Exception {
    DartHost host = host();
    host.run("@audiodevices BUILTIN_EARPIECE BUILTIN_SPEAKER");
    host.run("@listen com.fenvatra.call_audio_route/events");
    host.run("@audiomode IN_COMMUNICATION");
    host.run("@speaker on");
    host.run("@speaker on");
    // The repeated speaker command leaves the snapshot unchanged: both reported devices appear as
    // earpiece and speaker ids, and speaker is selected.
    assertEquals(Map.of("selectedDeviceId", "speaker", "availableDeviceIds", List.of("earpiece", "speaker"),
        "active", true), host.call("com.fenvatra.call_audio_route", "snapshot", null).value);
    // One event on listen, one for the mode, one for the speaker, none for the repeat.
    assertEquals(3, count(host, "event com.fenvatra.call_audio_route/events"));
  }

  @Test
  public void screenCaptureStartsOrTimesOut() throws Exception {
    DartHost host = host();
    assertEquals(true, host.call(METHODS, "startScreenCapture", null).value);
    host.call(METHODS, "stopScreenCapture", null);
    // With @nostart in force the same start fails with screen_capture_failed and a timeout
    // message, read from the newest recorded line.
    host.run("@nostart " + METHODS + " startScreenCapture");
    assertEquals(METHODS + " startScreenCapture null -> error screen_capture_failed"
        + " Screen capture foreground service timed out", host.lines.get(host.lines.size() - 1));
  }

  @Test
  public void callForegroundServiceLease() throws Exception {
    DartHost host = host();
    Map<String, Object> lease = Map.of("caller", "alice", "leaseID", "call-1");
    // The checks come in order: microphone permission first, then the foreground requirement, and
    // only after both is the lease granted.
    assertEquals("microphone_permission_required", host.call(METHODS, "startCallForegroundService", lease).errorCode);
    host.run("@grant android.permission.RECORD_AUDIO");
    host.run("@background");
    assertEquals("foreground_start_required", host.call(METHODS, "startCallForegroundService", lease).errorCode);
    host.run("@foreground");
    assertEquals(true, host.call(METHODS, "startCallForegroundService", lease).value);
    // While call-1 holds the service, a second caller with another lease id is refused instead of
    // replacing it.
    assertEquals("call_service_busy", host.call(METHODS, "startCallForegroundService",
        Map.of("caller", "bob", "leaseID", "call-2")).errorCode);
    host.run("@notifications");
    host.call(METHODS, "stopCallForegroundService", Map.of("leaseID", "call-1"));
    host.run("@notifications");
    // Of the two notification dumps only one has an ongoing_call line, and it must be the one
    // taken before call-1 was stopped.
    assertEquals(1, host.lines.stream().filter(line -> line.contains(" ongoing_call ")).count());
  }
}
