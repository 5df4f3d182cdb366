/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment: a framework fragment, so the
 * layout's <fragment> inflates it, whose view is the map's surface. getMapAsync hands over the map
 * bound to that view later on the main thread, never inside the call.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
  private GoogleMap map;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    FrameLayout surface = new FrameLayout(inflater.getContext());
    // A plain land colour stands for the map tiles.
    surface.setBackgroundColor(Color.rgb(0xC8, 0xDC, 0xB4));
    map = new GoogleMap(surface);
    return surface;
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    // If the view has not been made yet, the callback gets null here, whereas the real fragment
    // waits until its map exists.
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
  }
}
