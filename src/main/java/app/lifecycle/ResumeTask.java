/*
 * Queues an onResume call for replay. Level 5 is the highest of the task levels here.
 */
package app.lifecycle;

final class ResumeTask implements PendingTask {


  ResumeTask(LifecycleDelegate delegate) {
  }

  @Override
  public final void apply(LifecycleCallbacks callbacks) {
    callbacks.onResume();
  }

  @Override
  public final int level() {
    return 5;
  }
}
