package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityHandlerTest {
  final Context context = RuntimeEnvironment.getApplication();
  final NotificationManager notifications = context.getSystemService(NotificationManager.class);

  @Test
  public void message1PostsTheErrorNotificationOnlyWhenResolvable() {
    // With the Play Store but no Play services the real checker says SERVICE_MISSING, which the user can resolve.
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = "com.android.vending";
    shadowOf(context.getPackageManager()).installPackage(playStore);
    // Message 1 checks availability through the given checker.
    new AvailabilityHandler(new GoogleApiAvailability(), context).sendEmptyMessage(1);
    // Messages sent here run only once the main looper idles.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, shadowOf(notifications).size());
    assertEquals("com.google.android.gms.availability", shadowOf(notifications).getAllNotifications().get(0).getChannelId());

    notifications.cancelAll();
    // Cleared so the checks below count only this part's logs.
    ShadowLog.clear();
    // INTERNAL_ERROR is not user-resolvable, so no notification follows.
    AvailabilityHandler internalError = handler(ConnectionResult.INTERNAL_ERROR);
    internalError.sendEmptyMessage(1);
    // 2 is not a message the handler knows.
    internalError.sendEmptyMessage(2);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, shadowOf(notifications).size());
    // Only the unknown message is logged: showErrorNotification (which logs under the same tag) never ran.
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleApiAvailability");
    assertEquals(1, logs.size());
    assertEquals("Don't know how to handle this message: 2", logs.get(0).msg);
  }

  // Only a resolvable result comes from a device without signed Play services: this checker gives others.
  AvailabilityHandler handler(int result) {
    return new AvailabilityHandler(new GoogleApiAvailability() {
      @Override
      public int isGooglePlayServicesAvailable(Context context) {
        return result;
      }
    }, context);
  }
}
