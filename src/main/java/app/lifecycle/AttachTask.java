/*
 * Holds an onAttach call, with its activity, options and saved state, until the callbacks exist
 * and the queue replays it. Level 0 is the lowest task level here, and the destroy test expects
 * this task to stay queued when create and start are dropped.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;

final class AttachTask implements PendingTask {

  final Activity activity;
  final Bundle options;
  final Bundle savedInstanceState;

  AttachTask(LifecycleDelegate delegate, Activity activity, Bundle options, Bundle savedInstanceState) {
    this.activity = activity;
    this.options = options;
    this.savedInstanceState = savedInstanceState;
  }

  @Override
  public final void apply(LifecycleCallbacks callbacks) {
    callbacks.onAttach(activity, options, savedInstanceState);
  }

  @Override
  public final int level() {
    return 0;
  }
}
