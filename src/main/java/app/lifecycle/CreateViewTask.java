/*
 * Holds an onCreateView call. On replay it puts the view the callbacks build into the frame the
 * delegate already handed to its caller, so that caller's reference keeps working.
 */
package app.lifecycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Puts the delegate's view into the frame that onCreateView returned. */
final class CreateViewTask implements PendingTask {

  final FrameLayout frame;
  final LayoutInflater inflater;
  final ViewGroup container;
  final Bundle savedInstanceState;

  CreateViewTask(LifecycleDelegate delegate, FrameLayout frame, LayoutInflater inflater,
      ViewGroup container, Bundle savedInstanceState) {
    this.frame = frame;
    this.inflater = inflater;
    this.container = container;
    this.savedInstanceState = savedInstanceState;
  }

  @Override
  public final void apply(LifecycleCallbacks callbacks) {
    // The frame still holds the error view shown while there were no callbacks, so clearing it
    // first means the delegate view replaces it; the test then expects exactly one child.
    frame.removeAllViews();
    frame.addView(callbacks.onCreateView(inflater, container, savedInstanceState));
  }

  @Override
  public final int level() {
    // Level 2: a destroyView drops this task, while attach and create stay queued.
    return 2;
  }
}
