package app.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import availability.AvailabilityChecker;
import errors.ErrorStrings;

import java.util.LinkedList;

/**
 * Forwards lifecycle calls to a {@link LifecycleCallbacks} object. Calls made before the callbacks
 * exist are queued until then.
 * @param <T> The type for the callback delegate.
 */
abstract public class LifecycleDelegate<T extends LifecycleCallbacks> {

  /**
   * One host per delegate, handed to initialize on every queued call.
   */
  private final LifecycleHost host = new DelegateHost(this);
  private Bundle savedState;
  /**
   * Holds PendingTask objects in call order. It is created on the first queued call and stays null
   * until then.
   */
  private LinkedList pendingQueue;
  private LifecycleCallbacks callbacks;

  public LifecycleDelegate() {
    super();
  }

  /**
   * Initialize the underlying delegate
   * @param host which provide all the methods.
   */
  abstract protected void initialize(LifecycleHost<T> host);

  /**
   * @return The underlying Delegate.
   */
  public T getDelegate() {
    return (T) callbacks;
  }

  /**
   * Create error view.
   * @param container Our container for the callback delegate.
   */
  protected void onCreateErrorView(FrameLayout container) {
    showErrorView(container);
  }

  public void onCreate(Bundle savedInstanceState) {
    this.enqueue(savedInstanceState, new CreateTask(this, savedInstanceState));
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout frameLayout = new FrameLayout(inflater.getContext());
    this.enqueue(savedInstanceState,
        new CreateViewTask(this, frameLayout, inflater, container, savedInstanceState));
    // If initialize still left no callbacks, the returned frame shows the availability error in
    // place of the delegate's view.
    if (callbacks == null) {
      this.onCreateErrorView(frameLayout);
    }
    return frameLayout;
  }

  public void onDestroy() {
    if (callbacks != null) {
      callbacks.onDestroy();
    } else {
      // With no callbacks yet, queued tasks of level 1 and above are dropped, so nothing queued
      // before the destroy runs later.
      unwindTo(1);
    }
  }

  public void onDestroyView() {
    if (callbacks != null) {
      callbacks.onDestroyView();
    } else {
      unwindTo(2);
    }
  }

  public void onAttach(Activity activity, Bundle options, Bundle savedInstanceState) {
    this.enqueue(savedInstanceState, new AttachTask(this, activity, options, savedInstanceState));
  }

  public void onLowMemory() {
    if (callbacks != null) {
      callbacks.onLowMemory();
    }
  }

  public void onPause() {
    if (callbacks != null) {
      callbacks.onPause();
    } else {
      unwindTo(5);
    }
  }

  public void onResume() {
    this.enqueue(null, new ResumeTask(this));
  }

  public void onSaveInstanceState(Bundle outState) {
    if (callbacks != null) {
      callbacks.onSaveInstanceState(outState);
    } else if (this.savedState != null) {
      outState.putAll(this.savedState);
    }
  }

  public void onStart() {
    this.enqueue(null, new StartTask(this));
  }

  public void onStop() {
    if (callbacks != null) {
      callbacks.onStop();
    } else {
      // StartTask has level 4, so a stop before the callbacks exist removes a still-queued start.
      unwindTo(4);
    }
  }

  /** Drops queued tasks whose level is at or above the given one. */
  private final void unwindTo(int level) {
    // This only removes from the tail. Levels must therefore not fall along the queue, or a lower
    // task would stop the unwind before higher ones behind it.
    while (!pendingQueue.isEmpty() && ((PendingTask) pendingQueue.getLast()).level() >= level) {
      pendingQueue.removeLast();
    }
  }

  /**
   * Runs the task at once when the callbacks exist; otherwise queues it, keeps the given state and
   * asks for the callbacks to be created.
   */
  private final void enqueue(Bundle savedInstanceState, PendingTask task) {
    if (callbacks != null) {
      // With callbacks present the task runs at once; nothing is queued and no state is kept.
      task.apply(callbacks);
      return;
    }
    if (pendingQueue == null) {
      pendingQueue = new LinkedList();
    }
    pendingQueue.add(task);
    if (savedInstanceState != null) {
      if (this.savedState == null) {
        // The first bundle is cloned so the kept state is a separate bundle. Later bundles merge
        // over it, and for equal keys the newer value wins.
        this.savedState = ((Bundle) savedInstanceState.clone());
      } else {
        this.savedState.putAll(savedInstanceState);
      }
    }
    // This runs on every queued call, so initialize must tolerate repeated calls while the
    // callbacks are still null.
    this.initialize(host);
  }

  static LifecycleCallbacks getCallbacks(LifecycleDelegate delegate) {
    return delegate.callbacks;
  }

  static LinkedList getPendingQueue(LifecycleDelegate delegate) {
    return delegate.pendingQueue;
  }

  static void setCallbacks(LifecycleDelegate delegate, LifecycleCallbacks callbacks) {
    delegate.callbacks = callbacks;
  }

  static void clearSavedState(LifecycleDelegate delegate, Bundle bundle) {
    // The bundle argument is ignored; the kept state is always dropped.
    delegate.savedState = null;
  }

  /**
   * Shows the error message for the current availability status and, when a resolution intent
   * exists, a button that starts it.
   */
  public static void showErrorView(FrameLayout container) {
    AvailabilityChecker availability = AvailabilityChecker.getInstance();
    Context context = container.getContext();
    int errorReason = availability.checkAvailability(context);
    String errorText = ErrorStrings.getErrorMessage(context, errorReason);
    String buttonText = ErrorStrings.getButtonText(context, errorReason);
    LinearLayout linearLayout = new LinearLayout(container.getContext());
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    // The block only takes the size of its text and button.
    linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    container.addView(linearLayout);
    TextView textView = new TextView(container.getContext());
    textView.setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    textView.setText(errorText);
    linearLayout.addView(textView);
    Intent intent = availability.getResolutionIntent(context, errorReason, null);
    if (intent != null) {
      Button moreInfoButton = new Button(context);
      // The fixed framework id lets the button be found by android.R.id.button1.
      moreInfoButton.setId(android.R.id.button1);
      moreInfoButton.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
      moreInfoButton.setText(buttonText);
      linearLayout.addView(moreInfoButton);
      moreInfoButton.setOnClickListener(new ErrorClickListener(context, intent));
    }
  }
}
