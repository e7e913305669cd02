// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor
{
  public final int resourceId;

  BitmapDescriptor(int resourceId)
  {
    this.resourceId = resourceId;
  }
}
