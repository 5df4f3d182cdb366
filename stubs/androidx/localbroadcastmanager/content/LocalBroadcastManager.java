/*
 * Stand-in for androidx.localbroadcastmanager.content.LocalBroadcastManager (served only as an
 * AAR): delivers an intent, within this process and on the main thread, to each registered
 * receiver whose filter matches it.
 */
package androidx.localbroadcastmanager.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager {
  private static LocalBroadcastManager instance;

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<BroadcastReceiver> receivers = new ArrayList<>();
  private final List<IntentFilter> filters = new ArrayList<>();

  private LocalBroadcastManager(Context context) {
    this.context = context;
  }

  /**
   * The library builds its single instance once and keeps that first application context for the
   * life of the process. This stub replaces the instance whenever the application context differs.
   */
  public static synchronized LocalBroadcastManager getInstance(Context context) {
    // One manager for the running application (a test host starts a new one for each test).
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new LocalBroadcastManager(context.getApplicationContext());
    }
    return instance;
  }

  public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    receivers.add(receiver);
    filters.add(filter);
  }

  public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
    for (int i = receivers.size() - 1; i >= 0; i--) {
      if (receivers.get(i) == receiver) {
        receivers.remove(i);
        filters.remove(i);
      }
    }
  }

  /** Queues the intent for the matching receivers; false when none matches. */
  public synchronized boolean sendBroadcast(Intent intent) {
    List<BroadcastReceiver> targets = new ArrayList<>();
    for (int i = 0; i < receivers.size(); i++) {
      if (filters.get(i).match(context.getContentResolver(), intent, false, "LocalBroadcast") >= 0) {
        targets.add(receivers.get(i));
      }
    }
    for (BroadcastReceiver receiver : targets) {
      // A receiver unregistered before this runs is still called here, whereas the library skips
      // receivers removed in the meantime.
      handler.post(() -> receiver.onReceive(context, intent));
    }
    return !targets.isEmpty();
  }
}
