package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Claims of notification keys, shared by the notification_delivery channel and the messaging
 * service. Kept in the app's private preferences and written with commit, so a claim outlives the
 * process that made it.
 */
public final class NotificationDedupStore {
  private static final String PREFS = "notification_dedup";

  /** True only for the first caller of a key; the class lock makes check-and-write one step. */
  public static synchronized boolean claim(Context context, String key) {
    SharedPreferences prefs = prefs(context);
    // Any stored value counts as a claim, whatever it holds.
    if (prefs.contains(key)) return false;
    // A failed write answers false, so the caller never takes a key it could not record.
    return prefs.edit().putBoolean(key, true).commit();
  }

  public static synchronized void release(Context context, String key) {
    // After release the next caller of the key can claim it again.
    prefs(context).edit().remove(key).commit();
  }

  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
