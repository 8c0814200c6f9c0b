/*
 * Handles messages on a looper thread. A message whose what is 1 checks Google Play services
 * availability and shows the library's error notification when the result is user-resolvable, and
 * any other code is logged as a warning.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;

@SuppressLint("HandlerLeak")
public final class AvailabilityHandler extends Handler {

  public final GoogleApiAvailability availability;
  public final Context appContext;

  public AvailabilityHandler(GoogleApiAvailability availability, Context context) {
    // Falls back to the main looper when the constructing thread has none, so the handler can be
    // built from any thread.
    super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
    this.availability = availability;
    this.appContext = context.getApplicationContext();
  }

  @Override
  public final void handleMessage(Message msg) {

    switch (msg.what) {
      case 1:
        int availabilityInt = availability.isGooglePlayServicesAvailable(appContext);
        if (availability.isUserResolvableError(availabilityInt)) {
          availability.showErrorNotification(appContext, availabilityInt);
        }
        break;
      default:
        Log.w("GoogleApiAvailability", "Don't know how to handle this message: " + msg.what);
    }
  }
}
