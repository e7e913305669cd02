// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.common;

public class ConnectionResult
{
  public static final int SUCCESS = 0;
  public static final int SERVICE_MISSING = 1;
}
