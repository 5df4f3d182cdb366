/*
 * Starts the stored intent when the error view's button is tapped. The test expects the store
 * listing when the services are missing, and their settings page when they are disabled.
 */
package app.lifecycle;

import android.content.Context;
import android.content.Intent;
import android.view.View;

/** Starts the resolution intent of the availability error view. */
final class ErrorClickListener implements View.OnClickListener {

  final Context context;
  final Intent intent;

  ErrorClickListener(Context context, Intent intent) {
    this.context = context;
    this.intent = intent;
  }

  @Override
  public final void onClick(View view) {
    context.startActivity(intent);
  }
}
