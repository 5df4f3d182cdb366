/*
 * Takes the callbacks once they are created and hands them to the delegate. It then replays every
 * queued lifecycle call on them, in the order they were queued, and empties the queue.
 */
package app.lifecycle;

import java.util.LinkedList;

/** Sets the created callbacks on the delegate and replays the queued calls in order. */
final class DelegateHost implements LifecycleHost {

  final LifecycleDelegate delegate;

  DelegateHost(LifecycleDelegate delegate) {
    this.delegate = delegate;
  }

  @Override
  public final void onDelegateCreated(LifecycleCallbacks callbacks) {
    LifecycleDelegate.setCallbacks(delegate, callbacks);
    LinkedList queue = LifecycleDelegate.getPendingQueue(delegate);
    if (queue != null) {
      for (Object task : queue) {
        ((PendingTask) task).apply(callbacks);
      }
      // Emptying the queue means a later onDelegateCreated has nothing left to replay a second
      // time.
      queue.clear();
    }
    // The saved-state test expects the delegate to keep no saved bundle of its own once the
    // callbacks exist.
    LifecycleDelegate.clearSavedState(delegate, null);
  }
}
