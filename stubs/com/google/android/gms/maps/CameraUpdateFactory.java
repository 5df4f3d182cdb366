/* Stand-in for com.google.android.gms.maps.CameraUpdateFactory. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {
  }

  public static CameraUpdate newCameraPosition(CameraPosition position) {
    return new CameraUpdate(current -> position);
  }

  /** Moves to the point at the zoom, keeping bearing and tilt. */
  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
    return new CameraUpdate(
        current -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
  }
}
