package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Receives the lifecycle calls that a {@link LifecycleDelegate} forwards.
 */
public interface LifecycleCallbacks {
  /**
   * Each method matches the same-named LifecycleDelegate method. Attach, create, view creation,
   * start and resume are queued until these callbacks exist.
   */
  void onCreate(Bundle savedInstanceState);
  /**
   * Callback to allow creation of the View for the parent.
   */
  View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
  void onDestroy();
  void onDestroyView();
  void onAttach(Activity activity, Bundle options, Bundle savedInstanceState);
  void onLowMemory();
  void onPause();
  void onResume();
  void onSaveInstanceState(Bundle outState);
  void onStart();
  void onStop();
}
