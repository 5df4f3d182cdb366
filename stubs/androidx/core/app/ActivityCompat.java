/*
 * Stand-in for androidx.core.app.ActivityCompat (AndroidX is served only as an AAR that this
 * build cannot use): the members the project calls, over the framework's own calls.
 */
package androidx.core.app;

import android.app.Activity;

public final class ActivityCompat {
  private ActivityCompat() {
  }

  public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
    // Calls the framework directly, without the library's platform-version checks.
    activity.requestPermissions(permissions, requestCode);
  }

  public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
    return activity.shouldShowRequestPermissionRationale(permission);
  }
}
