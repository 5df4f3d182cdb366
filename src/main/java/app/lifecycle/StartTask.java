/*
 * Queued onStart step for a LifecycleDelegate; its level of 4 lets onStop drop it from the queue
 * before the callbacks exist.
 */
package app.lifecycle;

final class StartTask implements PendingTask {
  
  final LifecycleDelegate delegate;

  StartTask(LifecycleDelegate delegate) {
    this.delegate = delegate;
  }

  @Override    
  public final void apply(LifecycleCallbacks callbacks) {
    LifecycleDelegate.getCallbacks(delegate).onStart();
  }

  @Override    
  public final int level() { 
    return 4;
  }
  
}
