/* Stand-in for com.google.android.gms.maps.model.Polygon: an area on the stand-in map. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
  private final GoogleMap map;
  private List<LatLng> points;
  private boolean clickable;
  private boolean visible = true;

  public Polygon(GoogleMap map, PolygonOptions options) {
    this.map = map;
    this.points = new ArrayList<>(options.points);
  }

  public List<LatLng> getPoints() { return new ArrayList<>(points); }
  public void setPoints(List<LatLng> points) { this.points = new ArrayList<>(points); }
  /**
   * Stored only, whereas the real map reports clicks only on clickable polygons.
   */
  public void setClickable(boolean clickable) { this.clickable = clickable; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean visible) { this.visible = visible; }

  public void remove() {
    map.removed(this);
  }
}
