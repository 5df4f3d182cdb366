/*
 * Stand-in for androidx.core.splashscreen.SplashScreen (served only as an AAR): the app installs
 * it and does not customise it, and the stand-in host shows no start window, so there is nothing
 * to keep on screen.
 */
package androidx.core.splashscreen;

import android.app.Activity;

public final class SplashScreen {
  private SplashScreen() {
  }

  public static SplashScreen installSplashScreen(Activity activity) {
    // Changes nothing; the library's install also applies the activity's post-splash theme.
    return new SplashScreen();
  }
}
