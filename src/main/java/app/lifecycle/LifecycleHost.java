/*
 * Lets a delegate implementation report its created callbacks, after which the queued lifecycle
 * calls are replayed.
 */
package app.lifecycle;

/**
 * Handed to {@link LifecycleDelegate#initialize}; the implementation calls it once it has created
 * the callbacks.
 * @param <T> The type for the callback delegate.
 */
public interface LifecycleHost<T extends LifecycleCallbacks> {
  void onDelegateCreated(T callbacks);
}
