/* Stand-in for com.google.android.gms.maps.UiSettings: keeps the settings the project sets. */
package com.google.android.gms.maps;

public final class UiSettings {
  private boolean myLocationButtonEnabled = true;

  /**
   * Stored only; the real class also offers a getter.
   */
  public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}
