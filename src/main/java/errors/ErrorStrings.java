/*
 * Maps each availability code to the message and button label of the error view, reading both from
 * the app's string resources.
 */
package errors;

import android.content.Context;

import availability.AvailabilityChecker;
import garnera.WildGameTracker.R;

/** The texts shown for each availability state of Google Play services. */
public final class ErrorStrings {
  private ErrorStrings() {
  }

  public static String getErrorMessage(Context context, int errorCode) {
    switch (errorCode) {
      case AvailabilityChecker.SUCCESS:
        return context.getString(R.string.services_available_text);
      case AvailabilityChecker.SERVICE_MISSING:
        return context.getString(R.string.services_missing_text);
      case AvailabilityChecker.SERVICE_DISABLED:
        return context.getString(R.string.services_disabled_text);
      default:
        // An unknown code is passed as a format argument to the unknown-code text.
        return context.getString(R.string.services_unknown_text, errorCode);
    }
  }

  public static String getButtonText(Context context, int errorCode) {
    switch (errorCode) {
      case AvailabilityChecker.SERVICE_MISSING:
        return context.getString(R.string.services_install_button);
      case AvailabilityChecker.SERVICE_DISABLED:
        return context.getString(R.string.services_enable_button);
      // Success and unknown codes fall back to the platform's own OK label, although success is
      // never offered a button.
      default:
        return context.getString(android.R.string.ok);
    }
  }
}
