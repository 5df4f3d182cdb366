/* Stand-in for com.google.android.gms.maps.model.Marker: a marker on the stand-in map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
  private final GoogleMap map;
  private final MarkerOptions options;

  public Marker(GoogleMap map, MarkerOptions options) {
    this.map = map;
    this.options = options;
  }

  public LatLng getPosition() { return options.position; }
  public String getTitle() { return options.title; }
  public BitmapDescriptor getIcon() { return options.icon; }
  /** The stand-in map draws no info windows. */
  public void showInfoWindow() { }

  public void remove() {
    map.removed(this);
  }
}
