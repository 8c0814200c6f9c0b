package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

/**
 * Android launchers draw the badge from the app's notifications, so the count is carried by one
 * silent notification. The count last set is kept in preferences; what is shown is read back from
 * the active notifications.
 */
public final class LauncherBadgeManager {
  /**
   * Channel id, tag and preferences file share one name; the badge is found by TAG and ID
   * together.
   */
  private static final String CHANNEL = "launcher_badge";
  private static final String TAG = "launcher_badge";
  private static final int ID = 7301;
  private static final String PREFS = "launcher_badge";

  private final Context context;
  private final NotificationManager manager;

  public LauncherBadgeManager(Context context) {
    this.context = context.getApplicationContext();
    this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  public boolean isAvailable() {
    return NotificationManagerCompat.from(context).areNotificationsEnabled();
  }

  public void setCount(int count, boolean force) {
    // Stored before the shown check, so reconcile can bring the badge back even when no post
    // happens now.
    prefs().edit().putInt("count", count).apply();
    // force posts even when the shown number already equals count.
    if (force || shownCount() != count) show(count);
  }

  /** Puts the badge back in line with the kept count, e.g. after the user swiped it away. */
  public void reconcile() {
    int count = prefs().getInt("count", 0);
    // Posts only on a mismatch, so calling this again with nothing changed is cheap.
    if (shownCount() != count) show(count);
  }

  /**
   * Removes the app's message notifications and leaves the badge. Ongoing ones (calls, foreground
   * services) are not alerts and the platform would not cancel a foreground one anyway.
   */
  public void clearAlerts() {
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      // Skipping the badge keeps the unread count on the launcher while alerts are cleared.
      if (isBadge(active)) continue;
      if ((active.getNotification().flags
          & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE)) != 0) continue;
      manager.cancel(active.getTag(), active.getId());
    }
  }

  /** The count on the badge notification now showing; 0 when there is none. */
  private int shownCount() {
    for (StatusBarNotification active : manager.getActiveNotifications()) {
      // A notification with ID but another tag is not the badge and is ignored.
      if (isBadge(active)) return active.getNotification().number;
    }
    return 0;
  }

  private void show(int count) {
    // No badge for nothing unread.
    if (count <= 0) {
      // Negative counts are treated like zero and remove the badge.
      manager.cancel(TAG, ID);
      return;
    }
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Called on every post; creating an existing channel again does not change the importance it
      // was made with.
      NotificationChannel channel =
          new NotificationChannel(CHANNEL, "Unread messages", NotificationManager.IMPORTANCE_MIN);
      channel.setShowBadge(true);
      manager.createNotificationChannel(channel);
      builder = new Notification.Builder(context, CHANNEL);
    } else {
      builder = new Notification.Builder(context);
    }
    Notification notification =
        builder
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(count + " unread")
            .setNumber(count)
            .setOnlyAlertOnce(true)
            .build();
    manager.notify(TAG, ID, notification);
  }

  private boolean isBadge(StatusBarNotification active) {
    return active.getId() == ID && TAG.equals(active.getTag());
  }

  private SharedPreferences prefs() {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
