package unnamed;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;

/** Google Play services' availability checker under the app's name. */
public class ApiAvailabilityChecker extends GoogleApiAvailability {
  public int checkAvailability(Context context) {
    return isGooglePlayServicesAvailable(context);
  }
}
