package com.valsaza.webrtc.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallForegroundServiceLeaseTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> results = new ArrayList<>();

  @Before
  public void grant() {
    // Every start here needs the microphone right, so it is granted before each test.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
  }

  private void start(String caller, String token) {
    // Results are recorded as "token outcome" so their order can be checked.
    CallForegroundService.start(app, caller, token, new CallForegroundService.Callback() {
      @Override public void ready() { results.add(token + " ready"); }
      @Override public void failed(String code) { results.add(token + " " + code); }
    });
  }

  /** Runs the start the app sent as the system would. */
  private ServiceController<CallForegroundService> deliver() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Flags 0 and start id 1, as for a first start.
    return Robolectric.buildService(CallForegroundService.class, intent).create().startCommand(0, 1);
  }

  private void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  @Test
  public void pendingStartEndsOnce() {
    // An empty caller is refused with invalid_call_lease and holds no lease, so token a can start
    // again.
    start("", "a");
    // Released before the service ran: the caller hears call_ended and the late start only stops
    // itself, after going foreground once as a foreground-service start must.
    start("alice", "a");
    CallForegroundService.release("a");
    ServiceController<CallForegroundService> late = deliver();
    assertTrue(shadowOf(late.get()).isStoppedBySelf());
    assertTrue(shadowOf(late.get()).isForegroundStopped());
    assertFalse(CallForegroundService.isActive("a"));
    // A service that never runs times out after 5 s and frees the lease for the next call.
    start("alice", "b");
    // Five seconds is the start deadline: b is never delivered, so its lease must be freed for c.
    idle(Duration.ofSeconds(5));
    start("alice", "c");
    CallForegroundService.release("c");
    // Each start reports exactly once, in the order the starts were made.
    assertEquals(List.of("a invalid_call_lease", "a call_ended", "b call_service_start_timeout", "c call_ended"),
        results);
  }

  @Test
  public void recordingStartPastItsDeadlineGoesForegroundBeforeStopping() {
    List<String> recording = new ArrayList<>();
    CallRecordingPocService.request(app, "r", RecordingStrings.EN, new CallRecordingPocService.Callback() {
      @Override public void ready() { recording.add("ready"); }
      @Override public void stopRequested() {}
      @Override public void failed(String code) { recording.add(code); }
    });
    // The recording service has the same 5 s deadline.
    idle(Duration.ofSeconds(5));
    Intent intent = shadowOf(app).getNextStartedService();
    CallRecordingPocService late = Robolectric.buildService(CallRecordingPocService.class, intent).create().startCommand(0, 1).get();
    // Only the timeout is reported; the late service never reports ready.
    assertEquals(List.of("recording_service_start_timeout"), recording);
    assertTrue(shadowOf(late).isStoppedBySelf());
    assertTrue(shadowOf(late).isForegroundStopped());
  }

  @Test
  public void activeLeaseHoldsUntilItsWakeLockLapses() {
    start("alice", "a");
    ServiceController<CallForegroundService> service = deliver();
    // The same token again is ready at once; another token's release leaves it alone.
    start("alice", "a");
    CallForegroundService.release("b");
    assertTrue(CallForegroundService.isActive("a"));
    // The repeated start of the same token reports ready a second time.
    assertEquals(List.of("a ready", "a ready"), results);
    // After 6 h 1 min the wake lock lapses and the lease ends with it.
    idle(Duration.ofHours(6).plusMinutes(2));
    assertFalse(CallForegroundService.isActive("a"));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }
}
