/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer: the stand-in map has one renderer, so
 * the one asked for is granted and reported on the main thread.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MapsInitializer {
  public enum Renderer { LEGACY, LATEST }

  private MapsInitializer() {
  }

  public static synchronized int initialize(
      Context context, Renderer preferred, OnMapsSdkInitializedCallback callback) {
    Renderer renderer = preferred == null ? Renderer.LATEST : preferred;
    if (callback != null) {
      new Handler(Looper.getMainLooper()).post(() -> callback.onMapsSdkInitialized(renderer));
    }
    // Always returns 0 for success; the real call returns an error code when Google Play services
    // is unavailable.
    return 0;
  }
}
