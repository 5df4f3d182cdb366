package app.lifecycle;

final class ResumeTask implements PendingTask {

  final LifecycleDelegate delegate;

  ResumeTask(LifecycleDelegate delegate) {
    this.delegate = delegate;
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
