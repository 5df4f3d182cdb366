/*
 * Works out whether Google Play services is installed and enabled by asking the package manager
 * for the package's application info. For a missing or disabled install it builds the intent that
 * sets this right. The code it returns picks the texts in ErrorStrings, and it also decides
 * whether the error view gets a fix button at all.
 */
package availability;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/** Tells whether Google Play services is installed and enabled, and how to make it so. */
public class AvailabilityChecker {
  public static final String PACKAGE = "com.google.android.gms";
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
  public static final int SERVICE_DISABLED = 3;

  /**
   * There is one shared instance, and it holds no state.
   */
  private static final AvailabilityChecker INSTANCE = new AvailabilityChecker();

  public static AvailabilityChecker getInstance() {
    return INSTANCE;
  }

  /** Returns SUCCESS, SERVICE_MISSING or SERVICE_DISABLED for the device. */
  public int checkAvailability(Context context) {
    try {
      // Flag 0 asks for no extra metadata. A package that is not installed throws
      // NameNotFoundException here rather than returning null.
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(PACKAGE, 0);
      return info.enabled ? SUCCESS : SERVICE_DISABLED;
    } catch (PackageManager.NameNotFoundException e) {
      return SERVICE_MISSING;
    }
  }

  /** Returns an intent that installs or enables the services, or null when nothing is to do. */
  public Intent getResolutionIntent(Context context, int errorCode, String trackingId) {
    switch (errorCode) {
      case SERVICE_MISSING:
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
      case SERVICE_DISABLED:
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", PACKAGE, null));
      // Success and any unknown code give null, so the error view offers no button; the test with
      // the enabled package checks this.
      default:
        return null;
    }
  }
}
