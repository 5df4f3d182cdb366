/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (Play services maps is served only as an AAR
 * and needs Google Play services on the device). It keeps what is added and removed and its
 * camera, calls its listeners as the real map does, and draws its view for a snapshot. Its
 * listener getters let a test act as the user's finger on the map.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
  public static final int MAP_TYPE_SATELLITE = 2;
  public static final int MAP_TYPE_HYBRID = 4;

  public interface OnCameraIdleListener { void onCameraIdle(); }
  public interface OnCameraMoveListener { void onCameraMove(); }
  public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
  public interface OnMapClickListener { void onMapClick(LatLng latLng); }
  public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
  public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
  public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
  public interface SnapshotReadyCallback { void onSnapshotReady(Bitmap snapshot); }

  private final View view;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final UiSettings uiSettings = new UiSettings();
  final List<Marker> markers = new ArrayList<>();
  final List<Polygon> polygons = new ArrayList<>();
  final List<Polyline> polylines = new ArrayList<>();
  private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
  private int mapType = 1;
  private boolean myLocationEnabled;
  private OnCameraIdleListener cameraIdleListener;
  private OnCameraMoveListener cameraMoveListener;
  private OnMarkerClickListener markerClickListener;
  private OnMapClickListener mapClickListener;
  private OnMapLongClickListener mapLongClickListener;
  private OnPolygonClickListener polygonClickListener;
  private OnPolylineClickListener polylineClickListener;

  GoogleMap(View view) {
    this.view = view;
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options);
    markers.add(marker);
    return marker;
  }

  public Polygon addPolygon(PolygonOptions options) {
    Polygon polygon = new Polygon(this, options);
    polygons.add(polygon);
    return polygon;
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline polyline = new Polyline(this, options);
    polylines.add(polyline);
    return polyline;
  }

  /** Called by the shapes' remove(). */
  public void removed(Object shape) {
    markers.remove(shape);
    polygons.remove(shape);
    polylines.remove(shape);
  }

  /**
   * The real map has no getters for its shapes; these copies let a test see what is drawn.
   */
  public List<Marker> getMarkers() { return new ArrayList<>(markers); }
  public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
  public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

  /**
   * Moves the camera at once, whereas the real map animates the change over time.
   */
  public void animateCamera(CameraUpdate update) { moveCamera(update); }

  /** Changes the camera, then reports a move and the camera coming to rest, later on the main thread. */
  public void moveCamera(CameraUpdate update) {
    camera = update.apply(camera);
    handler.post(() -> {
      if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
      if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    });
  }

  public CameraPosition getCameraPosition() { return camera; }
  public UiSettings getUiSettings() { return uiSettings; }
  public void setMapType(int type) { mapType = type; }
  public int getMapType() { return mapType; }
  /**
   * Only stores the flag; the real map throws SecurityException when no location permission has
   * been granted.
   */
  public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

  public void setOnCameraIdleListener(OnCameraIdleListener l) { cameraIdleListener = l; }
  public void setOnCameraMoveListener(OnCameraMoveListener l) { cameraMoveListener = l; }
  public void setOnMarkerClickListener(OnMarkerClickListener l) { markerClickListener = l; }
  public void setOnMapClickListener(OnMapClickListener l) { mapClickListener = l; }
  public void setOnMapLongClickListener(OnMapLongClickListener l) { mapLongClickListener = l; }
  public void setOnPolygonClickListener(OnPolygonClickListener l) { polygonClickListener = l; }
  public void setOnPolylineClickListener(OnPolylineClickListener l) { polylineClickListener = l; }

  public OnCameraIdleListener getOnCameraIdleListener() { return cameraIdleListener; }
  public OnMarkerClickListener getOnMarkerClickListener() { return markerClickListener; }
  public OnMapClickListener getOnMapClickListener() { return mapClickListener; }
  public OnMapLongClickListener getOnMapLongClickListener() { return mapLongClickListener; }
  public OnPolygonClickListener getOnPolygonClickListener() { return polygonClickListener; }
  public OnPolylineClickListener getOnPolylineClickListener() { return polylineClickListener; }

  /** Draws the map's view into a bitmap and hands it over on the main thread. */
  public void snapshot(SnapshotReadyCallback callback) {
    Bitmap bitmap = Bitmap.createBitmap(
        Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    handler.post(() -> callback.onSnapshotReady(bitmap));
  }
}
