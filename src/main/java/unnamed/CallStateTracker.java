package unnamed;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * One incoming call at a time: the call that was started, until it is dismissed or expires. Used on
 * the main thread by CallService and CallActionActivity.
 */
public final class CallStateTracker {
  private String room;
  private String account;
  private long expiresAtMs;
  private boolean actionPending;
  // Kept after the call is gone, so a start that arrives late for a dismissed room is refused.
  private final Set<String> dismissedRooms = new HashSet<>();

  /** Refused when already expired, while another unexpired call rings, or for a dismissed room. */
  public boolean tryStartCall(String room, String account, long expiresAtMs, long nowMs) {
    // A call that expires exactly at nowMs counts as already expired.
    if (expiresAtMs <= nowMs || dismissedRooms.contains(room)) return false;
    // An expired call is replaced without being dismissed. For example, if call A expires at 1000,
    // call B may start at 1000.
    if (this.room != null && this.expiresAtMs > nowMs) return false;
    this.room = room;
    this.account = account;
    this.expiresAtMs = expiresAtMs;
    // A new call starts with its action slot free.
    actionPending = false;
    return true;
  }

  /** Only the started call, not dismissed (which forgets it) and not expired, may be shown. */
  public boolean canPresent(String room, String account, long nowMs) {
    // The account is compared null-safely, but a null room never matches.
    return this.room != null && this.room.equals(room) && Objects.equals(this.account, account)
        && expiresAtMs > nowMs;
  }

  /**
   * Takes the call's one action slot: a second accept/reject while Dart decides the first is
   * refused until the call is released or dismissed.
   */
  public boolean isActionAllowed(String room, String account, long nowMs) {
    if (actionPending || !canPresent(room, account, nowMs)) return false;
    // The slot is taken before Dart is asked, so a second tap while Dart decides is refused.
    actionPending = true;
    return true;
  }

  /** After a failed action the same call may be acted on again. */
  public void releaseCall(String room, String account) {
    if (this.room != null && this.room.equals(room) && Objects.equals(this.account, account)) {
      // A release for any other call leaves the slot as it is.
      actionPending = false;
    }
  }

  /**
   * True only for the first dismissal of the started call, so its notification and service are torn
   * down once; any room dismissed is remembered. Every caller tears the presentation down with the
   * call, so includePresentation and nowMs change nothing here.
   */
  public boolean markDismissed(String room, boolean includePresentation, long nowMs) {
    // add runs first, so a room is remembered even when it is not the started call. A repeat
    // dismissal fails because add returns false.
    if (!dismissedRooms.add(room) || this.room == null || !this.room.equals(room)) return false;
    // expiresAtMs is kept, but a null room already fails canPresent and frees tryStartCall.
    this.room = null;
    account = null;
    actionPending = false;
    return true;
  }
}
