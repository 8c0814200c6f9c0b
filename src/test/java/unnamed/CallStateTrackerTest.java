package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallStateTrackerTest {
  private final CallStateTracker tracker = new CallStateTracker();

  @Test
  public void startRefusedWhenExpiredBusyOrDismissed() {
    // A call whose expiry is not after now is refused.
    assertFalse(tracker.tryStartCall("r1", "a", 1000, 1000));
    assertTrue(tracker.tryStartCall("r1", "a", 2000, 1000));
    // r1 still rings until 2000, so r2 finds the tracker busy.
    assertFalse(tracker.tryStartCall("r2", "a", 3000, 1500));
    // Once the ringing call has expired another may start, but a dismissed room never again.
    assertTrue(tracker.tryStartCall("r2", "a", 5000, 2000));
    assertTrue(tracker.markDismissed("r2", true, 2100));
    assertFalse(tracker.tryStartCall("r2", "a", 5000, 2200));
  }

  @Test
  public void onlyTheStartedCallPresentsAndTakesOneActionAtATime() {
    tracker.tryStartCall("r1", "a", 2000, 1000);
    assertFalse(tracker.canPresent("r1", "b", 1100));
    assertFalse(tracker.canPresent("r2", "a", 1100));
    assertTrue(tracker.canPresent("r1", "a", 1100));
    assertTrue(tracker.isActionAllowed("r1", "a", 1200));
    // One action at a time: the second waits for a release.
    assertFalse(tracker.isActionAllowed("r1", "a", 1300));
    // Only the call's own room and account free it after a failed action.
    tracker.releaseCall("r1", "b");
    assertFalse(tracker.isActionAllowed("r1", "a", 1400));
    tracker.releaseCall("r1", "a");
    assertTrue(tracker.isActionAllowed("r1", "a", 1500));
    tracker.releaseCall("r1", "a");
    // At 2000 the call has reached its expiry and neither presents nor acts.
    assertFalse(tracker.canPresent("r1", "a", 2000));
    assertFalse(tracker.isActionAllowed("r1", "a", 2000));
  }

  @Test
  public void dismissedOnceAndForgotten() {
    // Dismissing a room that is not ringing tears nothing down but refuses its later start.
    assertFalse(tracker.markDismissed("r0", true, 900));
    assertFalse(tracker.tryStartCall("r0", "a", 2000, 1000));
    tracker.tryStartCall("r1", "a", 2000, 1000);
    assertTrue(tracker.markDismissed("r1", true, 1100));
    // A second dismissal reports nothing torn down.
    assertFalse(tracker.markDismissed("r1", true, 1200));
    assertFalse(tracker.canPresent("r1", "a", 1200));
    assertFalse(tracker.isActionAllowed("r1", "a", 1200));
    // The dismissed call no longer holds the tracker.
    assertTrue(tracker.tryStartCall("r2", "a", 2000, 1300));
  }
}
