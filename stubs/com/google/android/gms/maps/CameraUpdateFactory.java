// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
  {
    return new CameraUpdate(bounds, padding);
  }

  /**
   * The zoom is dropped: only a one-point bounds with padding 0 is kept.
   */
  public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
  {
    return new CameraUpdate(new LatLngBounds(latLng, latLng), 0);
  }
}
