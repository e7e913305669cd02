// STAND-IN (not Google Play services): plain stand-in; Play Services are reported missing,
// so the app uses its other (MapBox) map view. Only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer
{
  /** Declares no checked exception. */
  public static void initialize(Context context)
  {
  }
}
