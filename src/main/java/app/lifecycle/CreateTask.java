/*
 * Holds an onCreate call and its saved state until the callbacks exist. At level 1 it outlives a
 * destroyView, which drops level 2 and up, but a destroy drops it.
 */
package app.lifecycle;

import android.os.Bundle;

final class CreateTask implements PendingTask {

  final Bundle savedInstanceState;

  CreateTask(LifecycleDelegate delegate, Bundle savedInstanceState) {
    this.savedInstanceState = savedInstanceState;
  }

  @Override
  public final void apply(LifecycleCallbacks callbacks) {
    callbacks.onCreate(savedInstanceState);
  }

  @Override
  public final int level() {
    return 1;
  }
}
