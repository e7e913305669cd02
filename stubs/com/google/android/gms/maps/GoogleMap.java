// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
// Keeps what it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
  public final List<PolylineOptions> polylines = new ArrayList<>();
  public final List<MarkerOptions> markers = new ArrayList<>();
  public CameraUpdate camera = null;
  public boolean myLocationEnabled = false;

  GoogleMap()
  {
  }

  /**
   * Returns nothing, where the Maps API returns the Polyline; here the options are only kept.
   */
  public void addPolyline(PolylineOptions options)
  {
    polylines.add(options);
  }

  public void addMarker(MarkerOptions options)
  {
    markers.add(options);
  }

  public void moveCamera(CameraUpdate update)
  {
    camera = update;
  }

  public void setMyLocationEnabled(boolean enabled)
  {
    myLocationEnabled = enabled;
  }
}
