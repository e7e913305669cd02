// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
  /** Always ConnectionResult.SERVICE_MISSING. */
  public static int isGooglePlayServicesAvailable(Context context)
  {
    return ConnectionResult.SERVICE_MISSING;
  }
}
