// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
  public static BitmapDescriptor fromResource(int resourceId)
  {
    return new BitmapDescriptor(resourceId);
  }
}
