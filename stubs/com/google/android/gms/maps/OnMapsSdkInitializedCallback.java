/* Stand-in for com.google.android.gms.maps.OnMapsSdkInitializedCallback. */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
  void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
