/*
 * There is one task per queued lifecycle call: apply replays the call, and level decides which
 * tasks a drop removes.
 */
package app.lifecycle;

/** A lifecycle call kept until the callbacks exist. */
interface PendingTask {
  void apply(LifecycleCallbacks callbacks);

  /** The lifecycle level; a stop, pause or destroy drops tasks at or above its level. */
  int level();
}
