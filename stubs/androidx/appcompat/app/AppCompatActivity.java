/*
 * Stand-in for androidx.appcompat.app.AppCompatActivity (AndroidX is served only as an AAR that
 * this build cannot use): a framework Activity whose support fragment manager is the framework's.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {
  /**
   * Returns the framework's FragmentManager, unlike AppCompat, which returns the androidx one.
   */
  public FragmentManager getSupportFragmentManager() {
    return getFragmentManager();
  }
}
